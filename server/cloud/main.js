// CLOUD CODE
// ----------

// Marks a user as reported (called from UserProfile and Messages).
Parse.Cloud.define('reportUser', async (request) => {
    const user = await new Parse.Query(Parse.User).get(request.params.userId, { useMasterKey: true });
    user.set('isReported', true);
    user.set('reportMessage', request.params.reportMessage);
    await user.save(null, { useMasterKey: true });
    return 'User reported';
});

// Pushes the text "data" to the installations whose userID is "someKey" (called from Messages).
Parse.Cloud.define('pushAndroid', async (request) => {
    const query = new Parse.Query(Parse.Installation);
    query.equalTo('userID', request.params.someKey);
    await Parse.Push.send({ where: query, data: { alert: request.params.data } }, { useMasterKey: true });
    return 'Push sent';
});

// FCM can't be had here: an installation gets its installationId as the device token that FCM would
// hand it, so Parse push reaches it and the stand-in (stubs/push-adapter.js) records the push.
Parse.Cloud.beforeSave(Parse.Installation, (request) => {
    if (!request.object.get('deviceToken')) request.object.set('deviceToken', request.object.get('installationId'));
});

// On PostgreSQL a $nearSphere orders results by distance whatever order was asked for: an Ads
// query within a radius (the Android SDK sends $nearSphere with $maxDistance in radians) and ordered
// on another key asks for the same circle unsorted, so its own order holds. Closest keeps $nearSphere.
Parse.Cloud.beforeFind('Ads', (request) => {
    const where = request.query._where, near = where.location, order = request.query._order || [];
    if (!near || !near.$nearSphere || near.$maxDistance === undefined) return;
    if (!order.length || order.some((key) => key.replace('-', '') === 'location')) return;
    where.location = { $geoWithin: { $centerSphere: [[near.$nearSphere.longitude, near.$nearSphere.latitude], near.$maxDistance] } };
});
