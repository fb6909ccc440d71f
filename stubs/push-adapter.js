// Stand-in for the FCM push service (Firebase Cloud Messaging can't be had here).
// A Parse Server push adapter that sends nothing: it appends one JSON line per push to a log
// file beside the server (server/push.log, or $PUSH_LOG) with the alert and the installations it went to.
const fs = require('fs');
const path = require('path');

class PushAdapter {
    constructor() {
        this.logFile = process.env.PUSH_LOG || path.join(__dirname, '..', 'server', 'push.log');
    }

    getValidPushTypes() {
        return ['android', 'ios'];
    }

    send(body, installations) {
        const data = body.data || {};
        fs.appendFileSync(this.logFile, JSON.stringify({
            time: new Date().toISOString(),
            alert: data.alert,
            installations: installations.map((i) => ({ installationId: i.installationId, userID: i.userID, deviceType: i.deviceType })),
        }) + '\n');
        return Promise.resolve(installations.map((i) => ({
            transmitted: true,
            device: { deviceType: i.deviceType, deviceToken: i.deviceToken },
        })));
    }
}

module.exports = PushAdapter;
