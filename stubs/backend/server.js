// The app's backend on this machine: the real parse-server from npm on a local PostgreSQL,
// listening on loopback only. App id and client key are the ones PokerTimeApplication gives.
// On start it adds the columns the app filters on, seeds the 52 "Cards" rows (placeholder images from cards/) and the config values
// AppConfig reads, when they are missing.
process.env.PARSE_SERVER_LOGS_FOLDER = 'null';
const fs = require('fs');
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const port = Number(process.env.PARSE_PORT || 1337);
const serverURL = `http://127.0.0.1:${port}/parse`;
const appId = 'YOUR_PARSE_APPLICATION_ID';
const masterKey = process.env.PARSE_MASTER_KEY || 'pokertime-local-master-key';

const config = {
  storeMainTitle: 'PokerTime Store',
  storeMainDesc: 'More cash, more tables',
  storeItems: [
    { name: '$5,000 for $0.99', sku: 'sku_money_5000', moneyReward: 5000 },
    { name: '$30,000 for $4.99', sku: 'sku_money_30000', moneyReward: 30000 },
  ],
  tableMaxNumberOfPlayers: 8,
  main_max_value_to_not_format: 999999,
  table_message_cash_max_value_for_soft_format: 99999,
  userDetailsMainnoCashString: ' (tap to get more)',
  error_table_with_strangers_no_money_title: 'No cash',
  error_table_with_strangers_no_money: 'You need cash to play with strangers. Open the store?',
};

const filesAdapter = new FSFilesAdapter();

async function rest(method, url, body) {
  const res = await fetch(serverURL + url, {
    method,
    headers: { 'X-Parse-Application-Id': appId, 'X-Parse-Master-Key': masterKey, 'Content-Type': 'application/json' },
    body: body === undefined ? undefined : JSON.stringify(body),
  });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${url}: ${JSON.stringify(json)}`);
  return json;
}

// Fields the app filters on with "not equal to"; PostgreSQL needs their columns before any row has them.
const schemaFields = { TablePlayer: { hideTable: { type: 'Boolean' } }, TableInvitation: { dismiss: { type: 'Boolean' } } };

async function seed() {
  for (const [className, fields] of Object.entries(schemaFields)) {
    const existing = await rest('GET', `/schemas/${className}`).catch(() => null);
    if (!existing) {
      await rest('POST', `/schemas/${className}`, { className, fields });
    } else {
      const missing = Object.fromEntries(Object.entries(fields).filter(([name]) => !(name in existing.fields)));
      if (Object.keys(missing).length) await rest('PUT', `/schemas/${className}`, { className, fields: missing });
    }
  }
  const { count } = await rest('GET', '/classes/Cards?count=1&limit=0');
  if (count < 52) {
    for (const suit of 'cdhs') {
      await filesAdapter.createFile(`card_${suit}.png`, fs.readFileSync(path.join(__dirname, 'cards', suit + '.png')), 'image/png');
    }
    for (const rank of '23456789TJQKA') {
      for (const suit of 'cdhs') {
        await rest('POST', '/classes/Cards', { cardName: rank + suit, cardImage: { __type: 'File', name: `card_${suit}.png` } });
      }
    }
  }
  await rest('PUT', '/config', { params: config });
}

async function main() {
  const server = new ParseServer({
    databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:5433/pokertime',
    appId,
    clientKey: 'YOUR_PARSE_CLIENT_KEY',
    masterKey,
    masterKeyIps: ['127.0.0.1', '::1'],
    serverURL,
    publicServerURL: serverURL,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    filesAdapter,
    allowClientClassCreation: true,
    enforcePrivateUsers: false,
    fileUpload: { enableForAnonymousUser: true, enableForPublic: true },
  });
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  app.listen(port, '127.0.0.1', async () => {
    await seed();
    console.log(`backend ready on ${serverURL}`);
  });
}

main().catch((e) => { console.error(e); process.exit(1); });
