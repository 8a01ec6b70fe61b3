/*
 * Defines and migrates the SQLite schema for a local store of chat messages, game tables, hands,
 * cards and users. Android's SQLiteOpenHelper calls onCreate when the database file has no schema
 * yet, and calls onUpgrade when the stored version is lower than the one passed to the
 * constructor. onCreate builds all five tables from the public column-name fields, which other
 * code can also use to build queries. onUpgrade adds missing columns with ALTER TABLE, choosing
 * the steps from the old and new version numbers.
 */
package db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PokerTimeDBHelper extends SQLiteOpenHelper {

    /**
     * Raising this value makes the next open call onUpgrade with the stored version as oldVersion;
     * onUpgrade only has steps for new versions up to 6.
     */
    private static final int dbVersion = 6;
    private static final String dbName = "pokerTime.db";

    /**
     * Set to true only inside onCreate, so it is true only after this helper instance created the
     * schema from scratch.
     */
    private boolean mIsNew = false;
    private static final String TAG = "PokerDBHelper";

    private static final String fldTypeText = "TEXT";
    private static final String fldTypeInt = "INT";
    private static final String fldTypeReal = "REAL";
    /**
     * The exact text "INTEGER PRIMARY KEY" makes SQLite treat _id as the rowid alias, so it is
     * filled automatically on insert; "INT" columns get integer affinity but never alias the
     * rowid.
     */
    private static final String fldTypePrimaryKey = "INTEGER PRIMARY KEY";

    /**
     * Every table names its key "_id", which is the column Android's CursorAdapter requires;
     * fldMessageTableId is stored in a column called groupId.
     */
    public final String tblMessages = "MessagesTable";
    public final String fldMessageInternalId = "_id";
    public final String fldMessageInternalGUID = "messageInternalGUID";
    public final String fldMessageObjectId = "objectId";
    public final String fldMessageCreatedAt = "createdAt";
    public final String fldMessageType = "messageType";
    public final String fldMessageTableId = "groupId";
    public final String fldMessageSenderId = "senderId";
    public final String fldMessagePendingSend = "pendingSend";
    public final String fldMessageText = "messageText";
    public final String fldMessageTimeMS = "messageTimeMS";
    public final String fldMessageIsSeen = "isSeen";
    public final String fldMessageFailedSend = "messageFailedSend";
    public final String fldMessageUserCash = "messageUserCash";
    public final String fldMessageWinnerCards = "messageWinnerCards";
    public final String fldMessageOpenCards = "messageOpenCards";


    public final String tblTables = "TheTable";
    public final String fldTableInternalId = "_id";
    public final String fldTableObjectId = "objectId";
    public final String fldTableCreatedAt = "createdAt";
    public final String fldTableUpdatedAt = "updatedAt";
    public final String fldTableName = "tableName";
    public final String fldTableCurrentHandId = "currentHandID";
    public final String fldTableDefaultBuyIn = "defaultBuyIn";
    public final String fldTableCreatorId = "tableCreatorId";
    public final String fldTablePlayersCash = "tablePlayersCash";

    public final String tblHands = "HandTable";
    public final String fldHandInternalId = "_id";
    public final String fldHandObjectId = "objectId";
    public final String fldHandCreatedAt = "createdAt";
    public final String fldHandTableId = "tableId";
    public final String fldHandUpdatedAt = "updatedAt";
    public final String fldHandOpenCards = "openCards";
    public final String fldHandMyCards = "myCards";
    public final String fldHandPlayingPlayers = "playingPlayers";
    public final String fldHandCurrentPlayerIndex = "currentPlayerIndex";
    public final String fldHandIsCall = "isCall";
    public final String fldHandCallAmount = "callAmount";
    public final String fldHandPotSize = "potSize";
    public final String fldHandShouldUpdateFromParse = "shouldUpdateHandFromParse";


    public final String tblCards = "CardsTable";
    public final String fldCardInternalId = "_id";
    public final String fldCardName = "cardName";
    public final String fldCardImageUrl = "cardUrl";
    public final String fldCardObjectId = "cardObjectId";
    public final String fldCardCreatedAt = "cardCreatedAt";
    public final String fldCardUpdatedAt = "cardUpdatedAt";


    public final String tblUsers = "UsersTable";
    public final String fldUserInternalId = "_id";
    public final String fldUserObjectId = "objectId";
    public final String fldUserPersonName = "userName";
    public final String fldUserProfileImageUrl = "userProfileImageUrl";
    public final String fldUserCash = "userCash";


    /**
     * Uses the fixed file name and dbVersion, so opening through this constructor always targets
     * schema version 6.
     */
    public PokerTimeDBHelper(Context context) {
        super(context, dbName, null, dbVersion);
    }

    /**
     * Lets the caller choose file name, cursor factory and version; onUpgrade only reacts to
     * versions 2 through 6.
     */
    public PokerTimeDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dropping first makes the create below succeed even if a table of that name is already
        // present.
        db.execSQL("DROP TABLE IF EXISTS " + tblMessages);
        // Each "%s %s" pair takes a column name and then its type, so there are 15 pairs for 15
        // columns; adding a column needs both a new pair and two arguments, since a missing
        // argument throws MissingFormatArgumentException and an extra one is silently ignored. The
        // column order here differs from the field order above, which matters only to code that
        // reads columns by position.
        String str_CreateMessagesTable = String.format(
                "create table %s ( %s %s, %s %s, %s %s,%s %s, %s %s,%s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s)",
                tblMessages,
                fldMessageInternalId, fldTypePrimaryKey,
                fldMessageInternalGUID, fldTypeText,
                fldMessageObjectId, fldTypeText,
                fldMessageCreatedAt, fldTypeInt,
                fldMessageTableId, fldTypeText,
                fldMessageSenderId, fldTypeText,
                fldMessagePendingSend, fldTypeText,
                fldMessageText, fldTypeText,
                fldMessageTimeMS, fldTypeInt,
                fldMessageIsSeen, fldTypeInt,
                fldMessageType, fldTypeInt,
                fldMessageFailedSend, fldTypeInt,
                fldMessageUserCash, fldTypeInt,
                fldMessageWinnerCards, fldTypeText,
                fldMessageOpenCards, fldTypeText
        );
        db.execSQL(str_CreateMessagesTable);

        db.execSQL("DROP TABLE IF EXISTS " + tblTables);
        // Nine name/type pairs; the players' cash is kept as TEXT, not a number.
        String str_CreateTableTable = String.format(
                "create table %s (%s %s,%s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s)",
                tblTables,
                fldTableInternalId, fldTypePrimaryKey,
                fldTableObjectId, fldTypeText,
                fldTableCreatedAt, fldTypeInt,
                fldTableUpdatedAt, fldTypeInt,
                fldTableName, fldTypeText,
                fldTableCurrentHandId, fldTypeText,
                fldTableCreatorId, fldTypeText,
                fldTableDefaultBuyIn, fldTypeInt,
                fldTablePlayersCash, fldTypeText
        );
        db.execSQL(str_CreateTableTable);

        db.execSQL("DROP TABLE IF EXISTS " + tblHands);
        // Thirteen name/type pairs, from _id through shouldUpdateHandFromParse, which is stored as
        // INT.
        String str_CreateTableHand = String.format(
                "create table %s (%s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s)",
                tblHands,
                fldHandInternalId, fldTypePrimaryKey,
                fldHandObjectId, fldTypeText,
                fldHandCreatedAt, fldTypeInt,
                fldHandTableId, fldTypeText,
                fldHandUpdatedAt, fldTypeInt,
                fldHandIsCall, fldTypeInt,
                fldHandCallAmount, fldTypeInt,
                fldHandPlayingPlayers, fldTypeText,
                fldHandCurrentPlayerIndex, fldTypeInt,
                fldHandPotSize, fldTypeInt,
                fldHandMyCards,fldTypeText,
                fldHandOpenCards,fldTypeText,
                fldHandShouldUpdateFromParse,fldTypeInt

        );
        db.execSQL(str_CreateTableHand);



        db.execSQL("DROP TABLE IF EXISTS " + tblCards);
        // Six name/type pairs; the card's created and updated times are INT columns.
        String str_CreateTableCards = String.format(
                "create table %s (%s %s,%s %s, %s %s, %s %s, %s %s, %s %s)",
                tblCards,
                fldCardInternalId, fldTypePrimaryKey,
                fldCardObjectId, fldTypeText,
                fldCardCreatedAt, fldTypeInt,
                fldCardUpdatedAt, fldTypeInt,
                fldCardImageUrl,fldTypeText,
                fldCardName, fldTypeText
        );
        db.execSQL(str_CreateTableCards);


        db.execSQL("DROP TABLE IF EXISTS " + tblUsers);
        // Five name/type pairs; userCash is also added by onUpgrade for databases older than
        // version 3, so both places must stay in step.
        String str_CreateTableUsers = String.format(
                "create table %s (%s %s,%s %s,%s %s, %s %s, %s %s)",
                tblUsers,
                fldUserInternalId, fldTypePrimaryKey,
                fldUserObjectId, fldTypeText,
                fldUserPersonName, fldTypeText,
                fldUserProfileImageUrl, fldTypeText,
                fldUserCash, fldTypeInt

        );
        db.execSQL(str_CreateTableUsers);

        // Set last, after all five tables were created without an exception.
        mIsNew = true;
    }

    /**
     * Each schema version adds one column: 2 adds messages.messageUserCash, 3 adds users.userCash,
     * 4 adds messages.messageWinnerCards, 5 adds messages.messageOpenCards and 6 adds
     * messages.messageInternalGUID. A column must be added only once, because ALTER TABLE ADD
     * COLUMN on an existing column throws. The blocks are keyed on newVersion, so with dbVersion
     * at 6 only the last block runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


            String str_addColumnToTable;
            String str_addColumnToUser;
            String str_addColumnToMessages;

            // Logs both versions so the chosen migration path can be traced.
            Log.i(TAG, "Old version: " + oldVersion + ", new version: " + newVersion);
            // These three branches match exact version pairs and run only when the target is 2 or
            // 3.
            if (newVersion == 2 && oldVersion == 1) {
                // Formats as "DEFAULT  0", so rows already in the table read 0 for the new column
                // instead of NULL.
                str_addColumnToTable = String.format("alter table %s add column %s %s DEFAULT  %s",
                        tblMessages,
                        fldMessageUserCash,
                        fldTypeInt,
                        0);
                db.execSQL(str_addColumnToTable);
            } else if (newVersion == 3 && oldVersion == 2) {
                str_addColumnToUser = String.format("alter table %s add column %s %s DEFAULT  %s",
                        tblUsers,
                        fldUserCash,
                        fldTypeInt,
                        0);
                db.execSQL(str_addColumnToUser);
            } else if (newVersion == 3 && oldVersion == 1) {
                str_addColumnToTable = String.format("alter table %s add column %s %s DEFAULT  %s",
                        tblMessages,
                        fldMessageUserCash,
                        fldTypeInt,
                        0);
                db.execSQL(str_addColumnToTable);
                str_addColumnToUser = String.format("alter table %s add column %s %s DEFAULT  %s",
                        tblUsers,
                        fldUserCash,
                        fldTypeInt,
                        0);
                db.execSQL(str_addColumnToUser);
            }


            // Runs only when the target is exactly 4, adding the column introduced in that
            // version.
            if (newVersion == 4 && oldVersion<=3) {
                str_addColumnToMessages = String.format("alter table %s add column %s %s",
                        tblMessages,
                        fldMessageWinnerCards,
                        fldTypeText);
                db.execSQL(str_addColumnToMessages);
            }

            // For a target of 5, oldVersion is always at most 4, so openCards is always added;
            // winnerCards is added too only when coming from 3 or lower.
            if (newVersion == 5) {
                if (oldVersion<=4) {
                    str_addColumnToMessages = String.format("alter table %s add column %s %s",
                            tblMessages,
                            fldMessageOpenCards,
                            fldTypeText);
                    db.execSQL(str_addColumnToMessages);
                }
                if (oldVersion<=3) {
                    str_addColumnToMessages = String.format("alter table %s add column %s %s",
                            tblMessages,
                            fldMessageWinnerCards,
                            fldTypeText);
                    db.execSQL(str_addColumnToMessages);
                }
        }

        // Replays every step the old version is missing, so one jump from any earlier version
        // reaches the version 6 schema. For example, oldVersion 2 adds the GUID, openCards,
        // winnerCards and users.userCash columns, and skips messages.messageUserCash because
        // version 2 already has it.
        if (newVersion == 6) {

                // onUpgrade is only called with oldVersion below newVersion, so this test is
                // always true here.
                if (oldVersion < 6) {
                    String addColumnToMsgs = String.format("alter table %s add column %s %s",
                            tblMessages,
                            fldMessageInternalGUID,
                            fldTypeText);
                    db.execSQL(addColumnToMsgs);
                }

                // The open-cards column arrived in version 5.
                if (oldVersion < 5) {
                    str_addColumnToMessages = String.format("alter table %s add column %s %s",
                            tblMessages,
                            fldMessageOpenCards,
                            fldTypeText);
                    db.execSQL(str_addColumnToMessages);
                }
                // The winner-cards column arrived in version 4.
                if (oldVersion < 4) {
                    str_addColumnToMessages = String.format("alter table %s add column %s %s",
                            tblMessages,
                            fldMessageWinnerCards,
                            fldTypeText);
                    db.execSQL(str_addColumnToMessages);
                }
                // The users' cash column arrived in version 3; existing users get 0.
                if (oldVersion<3) {
                    str_addColumnToUser = String.format("alter table %s add column %s %s DEFAULT  %s",
                            tblUsers,
                            fldUserCash,
                            fldTypeInt,
                            0);
                    db.execSQL(str_addColumnToUser);
                }
                // The messages' cash column arrived in version 2; existing messages get 0.
                if (oldVersion<2) {
                    str_addColumnToTable = String.format("alter table %s add column %s %s DEFAULT  %s",
                            tblMessages,
                            fldMessageUserCash,
                            fldTypeInt,
                            0);
                    db.execSQL(str_addColumnToTable);
                }
            }
        }
    }
