// Stand-in for the game's server: the cloud functions the app calls, doing just enough for the
// app's code to run (tables, seats, invitations and hand ranking). Dealing and betting rounds are
// not run here. SMS invitations are not sent: no SMS service is here.
const DEFAULT_BUY_IN = 1000;
const STARTING_CASH = 1000;
const MAX_PLAYERS = 8;
const master = { useMasterKey: true };

Parse.Cloud.beforeSave(Parse.User, (req) => {
  if (!req.original && req.object.get('cash') === undefined) {
    req.object.set('cash', STARTING_CASH);
  }
});

function signedIn(req) {
  if (!req.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Sign in first');
  return req.user;
}

async function seat(table, user) {
  const cash = table.get('playersCash') || {};
  if (!(user.id in cash)) {
    cash[user.id] = table.get('defaultBuyIn');
    table.set('playersCash', cash);
    await table.save(null, master);
  }
  let tablePlayer = await new Parse.Query('TablePlayer').equalTo('theUser', user).equalTo('theTable', table).first(master);
  if (!tablePlayer) {
    tablePlayer = new Parse.Object('TablePlayer');
    await tablePlayer.save({ theUser: user, theTable: table }, master);
  }
  return tablePlayer;
}

async function newTable(user, tableName, isPublic) {
  const table = new Parse.Object('Table');
  await table.save({ creator: user, tableName, isPublic, defaultBuyIn: DEFAULT_BUY_IN, playersCash: {} }, master);
  await seat(table, user);
  return table;
}

Parse.Cloud.define('getRandomTable', async (req) => {
  const user = signedIn(req);
  const tables = await new Parse.Query('Table').equalTo('isPublic', true).descending('createdAt').limit(100).find(master);
  const open = tables.find((t) => {
    const cash = t.get('playersCash') || {};
    return !(user.id in cash) && Object.keys(cash).length < MAX_PLAYERS;
  });
  if (!open) return newTable(user, '', true);
  await seat(open, user);
  return open;
});

Parse.Cloud.define('joinTable', async (req) => {
  const user = signedIn(req);
  const table = await new Parse.Query('Table').get(req.params.tableId, master);
  return (await seat(table, user)).id;
});

Parse.Cloud.define('CreateATableWithPhoneNumbers', async (req) => {
  const user = signedIn(req);
  const phones = req.params.playersToInvite || [];
  if (phones.length === 0) throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'Invite at least one player');
  const table = await newTable(user, req.params.tableName || '', false);
  for (const phone of phones) {
    const invitation = new Parse.Object('TableInvitation');
    await invitation.save({ playerPhoneNumber: phone, theTable: table, invitedBy: user }, master);
  }
  return table;
});

// Cards are named rank then suit ("Ah", "Td"); the best five of them are ranked 1 (high card) to
// 9 (straight flush).
const RANKS = '23456789TJQKA';
const NAMES = ['', 'High Card', 'Pair', 'Two Pair', 'Three of a Kind', 'Straight', 'Flush', 'Full House', 'Four of a Kind', 'Straight Flush'];

function straightHigh(values) {
  const set = new Set(values);
  if (set.has(12)) set.add(-1);
  for (let high = 12; high >= 3; high--) {
    if ([0, 1, 2, 3, 4].every((i) => set.has(high - i))) return high;
  }
  return -1;
}

function rankCards(cards) {
  const bySuit = {};
  const counts = {};
  for (const card of cards) {
    const value = RANKS.indexOf(card[0]);
    (bySuit[card[1]] = bySuit[card[1]] || []).push(value);
    counts[value] = (counts[value] || 0) + 1;
  }
  const flush = Object.values(bySuit).find((values) => values.length >= 5);
  if (flush && straightHigh(flush) >= 0) return 9;
  const groups = Object.values(counts).sort((a, b) => b - a);
  if (groups[0] === 4) return 8;
  if (groups[0] === 3 && groups[1] >= 2) return 7;
  if (flush) return 6;
  if (straightHigh(Object.keys(counts).map(Number)) >= 0) return 5;
  if (groups[0] === 3) return 4;
  if (groups[0] === 2 && groups[1] === 2) return 3;
  if (groups[0] === 2) return 2;
  return 1;
}

Parse.Cloud.define('RankHand', (req) => {
  const cards = String(req.params.cards || '').split(',').filter((card) => card.length === 2);
  if (cards.length < 2) throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'Give at least two cards');
  const rank = rankCards(cards);
  return { rank, message: NAMES[rank] };
});
