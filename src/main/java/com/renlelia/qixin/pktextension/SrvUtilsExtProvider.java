/*
 * Parses utility IQ responses into one of seven result objects, picked by which known child
 * element appears. parseIQ scans the events, records a type code for each recognized element, and
 * hands the same parser to a process method. Each process method reads the element's children up
 * to its closing tag. After the scan, a switch on the last recorded code chooses which pre-built
 * object to return, or null if no known element was seen. The code is kept in an instance field
 * that is reset at the start of every parseIQ call.
 */
package com.renlelia.qixin.pktextension;

import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.service.ContactPerson;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class SrvUtilsExtProvider implements IQProvider {

	private final static String TAG = SrvUtilsExtProvider.class.getSimpleName();
	/**
	 * Type codes recorded in mType; zero means no recognized element was found.
	 */
	private static final int RS_GET_TIME = 1;
	private static final int RS_IS_LOG_EXISTED = 2;
	private static final int RS_IS_AUTHKEY_REGISTERED = 3;
	private static final int RS_IS_CREATE_USERS = 4;
	private static final int RS_IS_GET_USER_WITH_AUTHKEY = 5;
	private static final int RS_IS_INVITE_USERS = 6;
	private static final int RS_IS_SEARCH_USERS = 7;

	private int mType = 0;

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		mType = 0;
		// All candidate results are built up front and filled as their elements are read; only the
		// one matching the final mType is returned.
		SrvTimeQueryExtension srvTimeQueryExt = new SrvTimeQueryExtension();
		IQ ieimUtilsQueryExt = srvTimeQueryExt;
		IsLogFileExistExtension isLogsExistedExt = new IsLogFileExistExtension();
		InvitePeopleQuery isAuthKeyRegisteredQuery = new InvitePeopleQuery();
		InvitePeopleRequest createUsersRequest = new InvitePeopleRequest();
		GetUsersWithAuthKeyQuery getUsersWithAuthKeyQuery = new GetUsersWithAuthKeyQuery();
		InviteUsersRequest inviteUsersRequest = new InviteUsersRequest();
		SearchFriendsRequest searchFriendsRequest = new SearchFriendsRequest();
		// Begins from the current event instead of advancing, so the tag the parser already sits
		// on is examined too.
		int eventType = parser.getEventType();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				// The time response is read inline: the text right after the UTC start tag becomes
				// the date, and the scan stops at UTC's end tag.
				if (parser.getName().equals("UTC")) {
					mType = RS_GET_TIME;
					eventType = parser.next();
					if (eventType == XmlPullParser.TEXT) {
						srvTimeQueryExt.setDate(parser.getText());
					}
				} else if (parser.getName().equals("isLogExisted")) {
					mType = RS_IS_LOG_EXISTED;
					processIsLogsExisted(parser, isLogsExistedExt);
					// For these three elements the scan stops as soon as the process method
					// returns, so any later siblings are not read.
					break;
				} else if (parser.getName().equals("isAuthKeyRegistered")) {
					mType = RS_IS_AUTHKEY_REGISTERED;
					processIsAuthKeyRegistered(parser, isAuthKeyRegisteredQuery);
					break;
				} else if (parser.getName().equals("createUsers")) {
					mType = RS_IS_CREATE_USERS;
					processCreateUsers(parser, createUsersRequest);
					break;
				} else if (parser.getName().equals("getUsersWithAuthKey")) {
					mType = RS_IS_GET_USER_WITH_AUTHKEY;
					// This branch and the next two keep scanning afterwards, so a later recognized
					// element can overwrite mType; the loop ends at a UTC or jeExtension end tag,
					// or at document end.
					processGetUsersWithAuthKey(parser, getUsersWithAuthKeyQuery);
				} else if (parser.getName().equals("inviteUsers")) {
					mType = RS_IS_INVITE_USERS;
					processInviteUsers(parser, inviteUsersRequest);
				} else if (parser.getName().equals("queryUserBaseInfo")) {
					// process user search result set
					mType = RS_IS_SEARCH_USERS;
					processSearchUser(parser, searchFriendsRequest);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// End tags of other elements do not stop the scan.
				if (parser.getName().equals("UTC") || parser.getName().equals("jeExtension")) {
					break;
				}
			}

			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);

		Log.d(TAG, "mType is : " + mType);

		// Picks the result from the last code set; for example, a queryUserBaseInfo response
		// leaves mType at 7 and returns searchFriendsRequest. A code of 1 keeps the time object
		// assigned at the start.
		switch (mType) {
		case RS_GET_TIME:
			break;
		case RS_IS_LOG_EXISTED:
			ieimUtilsQueryExt = isLogsExistedExt;
			break;
		case RS_IS_AUTHKEY_REGISTERED:
			ieimUtilsQueryExt = isAuthKeyRegisteredQuery;
			break;
		case RS_IS_CREATE_USERS:
			ieimUtilsQueryExt = createUsersRequest;
			break;
		case RS_IS_GET_USER_WITH_AUTHKEY:
			ieimUtilsQueryExt = getUsersWithAuthKeyQuery;
			break;
		case RS_IS_INVITE_USERS:
			ieimUtilsQueryExt = inviteUsersRequest;
			break;
		case RS_IS_SEARCH_USERS:
			ieimUtilsQueryExt = searchFriendsRequest;
			break;
		default:
			// With no recognized element, mType stays 0 and the method returns null.
			ieimUtilsQueryExt = null;
			break;
		}

		return ieimUtilsQueryExt;

	}

	public void processIsLogsExisted(XmlPullParser parser, IsLogFileExistExtension isLogsExistedExt) throws Exception {
		int eventType = parser.next();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("file")) {
					// Each file element gives one map entry: the file name and its isExisted
					// attribute as a raw string.
					String filename = parser.getAttributeValue(null, "name");
					String isExisted = parser.getAttributeValue(null, "isExisted");
					isLogsExistedExt.addResultMap(filename, isExisted);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("isLogExisted")) {
					break;
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);

	}

	public void processIsAuthKeyRegistered(XmlPullParser parser, InvitePeopleQuery isAuthKeyRegistered)
			throws Exception {
		Log.d(TAG, "process IsAuthKeyRegistered response");
		int eventType = parser.next();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("authPhone")) {
					// Reads attributes by position, so the phone must be the first attribute and
					// the flag the second; only the exact string "true" counts as registered.
					String authPhone = parser.getAttributeValue(0);
					Boolean isRegistered = parser.getAttributeValue(1).equals("true");
					isAuthKeyRegistered.putRet(authPhone, isRegistered);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("isAuthKeyRegistered")) {
					break;
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);

	}

	private void processGetUsersWithAuthKey(XmlPullParser parser, GetUsersWithAuthKeyQuery getUsersWithAuthKeyQuery)
			throws Exception {

		Log.d(TAG, "process GetUsersWithAuthKeyQuery response");
		int eventType = parser.next();

		do {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("user")) {
					// process the user xml of query result
					String phone = parser.getAttributeValue(null, "key");
					String userId = "";
					String name = "";
					String tenementId = "";
					String userStatus = "";

					while (true) {
						eventType = parser.next();
						if (eventType == XmlPullParser.START_TAG && parser.getName().equals("userId")) {
							userId = parser.nextText();
						} else if (eventType == XmlPullParser.START_TAG && parser.getName().equals("tenementId")) {
							tenementId = parser.nextText();
						} else if (eventType == XmlPullParser.START_TAG && parser.getName().equals("name")) {
							name = parser.nextText();
						} else if (eventType == XmlPullParser.START_TAG && parser.getName().equals("userStatus")) {
							userStatus = parser.nextText();
						} else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("user")) {
							// Status becomes true only for the value "normal", and the last flag
							// is true when a non-empty tenementId was present.
							getUsersWithAuthKeyQuery.putRet(name, userId, phone, userStatus.equals("normal"),
									!TextUtils.isEmpty(tenementId));
							break;
						}
					}
				}
			} else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("getUsersWithAuthKey")) {
				break;
			}

			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);

	}

	private void processSearchUser(XmlPullParser parser, SearchFriendsRequest searchFriendsRequest) throws Exception {
		Log.d(TAG, "process processSearchUser response");
		int eventType = parser.next();

		do {
			if (eventType == XmlPullParser.START_TAG && parser.getName().equals("totalNumber")) {
				// Integer.parseInt throws NumberFormatException on non-numeric text, which ends
				// the whole parse with that exception.
				int totalNum = Integer.parseInt(parser.nextText());
				searchFriendsRequest.setTotalNumber(totalNum);
			} else if (eventType == XmlPullParser.START_TAG && parser.getName().equals("user")) {
				// process the user xml of query result
				String userId = parser.getAttributeValue(null, "jid");
				String name = "";
				String desc = "";

				while (true) {
					eventType = parser.next();
					if (eventType == XmlPullParser.START_TAG && parser.getName().equals("name")) {
						name = parser.nextText();
					} else if (eventType == XmlPullParser.START_TAG && parser.getName().equals("desc")) {
						desc = parser.nextText();
					} else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("user")) {
						searchFriendsRequest.addSearchContact(name, userId, desc);
						break;
					}
				}
			} else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("queryUserBaseInfo")) {
				break;
			}

			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);

	}

	private void processInviteUsers(XmlPullParser parser, InviteUsersRequest inviteUsersRequest) throws Exception {
		Log.d(TAG, "process InviteUsersRequest response");

		int eventType = parser.next();
		do {
			if (eventType == XmlPullParser.START_TAG && parser.getName().equals("user")) {
				// Both values come from attributes of the user element itself, not from child
				// elements.
				String name = parser.getAttributeValue(null, "name");
				String authPhone = parser.getAttributeValue(null, "authPhone");
				inviteUsersRequest.addContactPerson(new ContactPerson(name, authPhone));
			} else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("inviteUsers")) {
				break;
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);

	}

	public void processCreateUsers(XmlPullParser parser, InvitePeopleRequest createUsersRequest) throws Exception {
		Log.d(TAG, "process createUsers response");
		int eventType = parser.next();
		// The password is set each time a password element appears, so the last one wins.
		String password;
		String name = null;
		String authPhone = null;
		do {
			if (eventType == XmlPullParser.START_TAG && parser.getName().equals("password")) {
				password = parser.nextText();
				createUsersRequest.setPassword(password);
			} else if (eventType == XmlPullParser.START_TAG && parser.getName().equals("user")) {
				// Name and phone are reset for every user, so a value from one user cannot carry
				// over to the next; a missing child leaves null.
				name = null;
				authPhone = null;
				eventType = parser.next();
				do {
					if (eventType == XmlPullParser.START_TAG && parser.getName().equals("name")) {
						name = parser.nextText();
					} else if (eventType == XmlPullParser.START_TAG && parser.getName().equals("authPhone")) {
						authPhone = parser.nextText();
					} else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("user")) {
						break;
					}
					eventType = parser.next();
				} while (eventType != XmlPullParser.END_DOCUMENT);
				// One contact is added per user element after its inner loop ends, including when
				// that loop stopped at document end.
				createUsersRequest.addContactPerson(new ContactPerson(name, authPhone, true));
			} else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("createUsers")) {
				break;
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);

	}

}
