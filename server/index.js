// Parse Server for the app, on PostgreSQL/PostGIS; start it with ./start.sh
const path = require('path');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const PushAdapter = require('../stubs/push-adapter');

process.chdir(__dirname); // files/ and push.log live beside this file

ParseServer.startApp({
    appId: 'usca-app-id',
    clientKey: 'usca-client-key',
    masterKey: 'usca-master-key',
    databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:5433/usca',
    serverURL: 'http://localhost:1337/parse',
    host: '127.0.0.1',
    port: 1337,
    mountPath: '/parse',
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    filesAdapter: new FSFilesAdapter(),
    push: { adapter: new PushAdapter() },
    allowClientClassCreation: true,
    enforcePrivateUsers: false,
}).catch((e) => {
    console.error(e);
    process.exit(1);
});
