/*
 * Telephony helpers that place calls, normalize numbers and look up names. A call goes either
 * straight to the system dialer or, after cleanup through hyphen removal, a length check and
 * getSwitchBoard, to InCallActivity for the in-app soft phone; the soft phone is used only when
 * ConnectivityUtil reports a suitable network. Number helpers strip spaces, hyphens, +86 and short
 * prefixes, and add or remove a sip code from preferences when VcardHelper knows the number as a
 * sip account. Names come from VcardHelper or the local contact table, and one method writes a new
 * entry into the system contacts.
 */
package com.renlelia.qixin.utils;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.ui.InCallActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneUtils {

    private static final String TAG = PhoneUtils.class.getSimpleName();

    private static String[] mRegularStrings = new String[2];
    private static List<String> mCallPrefixRulesList = new ArrayList<String>();

    /**
     * Returns false unless ConnectivityUtil's network label is one of the four listed.
     */
    public static boolean isAllowUseSoftphone(Context context) {
        boolean ret = true;
        if(!ConnectivityUtil.getSipPhoneSupportNetwork(context).equals("WIFI")
                &&!ConnectivityUtil.getSipPhoneSupportNetwork(context).equals("MOBILE_3G")
                &&!ConnectivityUtil.getSipPhoneSupportNetwork(context).equals("MOBILE_4G")
                &&!ConnectivityUtil.getSipPhoneSupportNetwork(context).equals("NETWORK_AVAILABLE")) {
            ret = false;
        }
        return ret;
    }
    /**
     * ACTION_CALL dials at once without a confirmation screen; only ActivityNotFoundException is
     * caught, and an empty or null number just shows a toast.
     */
    public static void callPhone(Context context, String number){
        if(TextUtils.isEmpty(number)){
            Toast.makeText(context, context.getResources().getString(R.string.no_phone_number), Toast.LENGTH_SHORT).show();
        }else{
            try{
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                        + number));
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
                Toast.makeText(context, R.string.cannot_makecall,Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void callWorkPager(final Context context, String phoneNum, String jid, String nickname) {

        if (TextUtils.isEmpty(phoneNum)) {
            Toast.makeText(context, R.string.no_phone_number, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isAllowUseSoftphone(context)) {
            DialogUtils.showWarningDialog(context, context.getResources().getString(R.string.change_gsm_call), phoneNum);
        }else{
            String num = phoneNum;
            num = num.replaceAll(" ","");
            // The 24-character limit counts what is left after spaces and hyphens are removed.
            if (num.replace("-","").length() > 24) {
                Toast.makeText(context, R.string.number_exceed_length, Toast.LENGTH_SHORT).show();
                return;
            }
            // 不是手机号，则获取总机号进行拨打
            if (!isMobileNumber(num.replace("-",""))) {
                num = getSwitchBoard(num);
            }
            // Hyphens are removed only after getSwitchBoard because it needs them to find the
            // extension.
            num = num.replace("-","");
            // 先跳到incallactiviy，再通知页面connect
            Intent inCall = new Intent(context, InCallActivity.class);
            inCall.setAction("make_call_action");
            inCall.putExtra("makecall", num);// 总是加前缀
            inCall.putExtra("always_add_callprefix", true);
            inCall.putExtra("participant", jid);
            inCall.putExtra("name", nickname);
            context.startActivity(inCall);
        }

    }
    /**
     * Drops a prefix only when the rest is an 11-digit mobile number: 8613800138000 (13
     * characters) and 913800138000 (12) both become 13800138000, while +8613800138000 has 14
     * characters and comes back unchanged.
     */
    public static String intercepPhoneNumWithPrefix(String currentNum) {
    	String originalNum;
        // 去掉前缀
        if (currentNum.length() == 12 && isMobileNumber(currentNum.substring(1))) {
            originalNum = currentNum.substring(1);
        } else if (currentNum.length() == 13 && isMobileNumber(currentNum.substring(2))) {
            originalNum = currentNum.substring(2);
        } else {
            originalNum = currentNum;
        }
        return originalNum;
    }
    /**
     * Takes the second piece after splitting on colon or at sign, e.g. sip:1001@host gives 1001;
     * 1001@host gives host, and a string with neither separator throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getCallNum(String source) {
        return source.split(":|@")[1];
    }
    /**
     * Joins all hyphen-separated parts except the last and puts a comma before the last, e.g.
     * 020-22345678-801 becomes 02022345678,801; two parts are simply joined, and a trailing hyphen
     * adds no part because split drops empty trailing pieces.
     */
    public static String formatWorkVoice(String orgWorkVoice) {
        String newWorkVoice = "";
        if (!TextUtils.isEmpty(orgWorkVoice)) {
            String splitArgs = "-";
            String workPager;
            String joined = "";
            String[] splitNum = orgWorkVoice.split(splitArgs);
            if (splitNum.length <= 1) {
                newWorkVoice = splitNum[0];
            } else if (splitNum.length == 2) {
                newWorkVoice = splitNum[0] + splitNum[1];
            } else {
                workPager = splitNum[splitNum.length -1];
                for (int i = 0; i < splitNum.length-1; i++) {
                    joined = joined + splitNum[i];
                }
                newWorkVoice = joined + "," + workPager;
            }
        }

        return newWorkVoice;
    }
    /**
     * The input comes back unchanged unless it has the landline shape: an optional 0 plus 2 or 3
     * digits and a hyphen, a 7- or 8-digit local number starting 2 to 9, and an optional hyphen
     * with a 1 to 9 digit extension. Mobile numbers start with 1 and so pass through untouched.
     */
    public static String getSwitchBoard(String number){
        Pattern p = Pattern.compile("^(0[0-9]{2,3}(\\-)?)?([2-9][0-9]{6,7})+(\\-[0-9]{1,9})?$");
        Matcher m = p.matcher(number);
        if (m.matches()) {
            // 不带分机号的格式，只去掉连字符；否则去掉分机号
            Pattern wipeExp = Pattern.compile("^(0[0-9]{2,3}(\\-)?)?([2-9][0-9]{6,7})$");
            Matcher wipeMatcher = wipeExp.matcher(number);
            // With an area code and no extension, only the hyphen goes, e.g. 020-22345678 becomes
            // 02022345678.
            if (wipeMatcher.matches()) {
                number = number.replace("-","");
            } else if (number.contains("-")) {
                // The extension is cut at the last hyphen, e.g. "010-23456789-12" becomes
                // "01023456789"; a long number without one (the "+" above lets it match) stays.
                number = number.substring(0,number.lastIndexOf("-")).replace("-","");
            }
        }
        return number;
    }
    /**
     * When VcardHelper has no nickname, the number picked out by getCallNum is returned as the
     * name.
     */
    public static String getCallName(String source, Context context) {
        String currentNum = getCallNum(source);
        //通过陌生人号码获取昵称（vcard里的）
        String name, originalNum;
        originalNum = currentNum;

        VcardHelper vcardHelper = new VcardHelper(context);
        name = vcardHelper.matchNicknameByNumber(originalNum, context);
        if (TextUtils.isEmpty(name)) {
            name = currentNum;
        }

        return name;
    }

    /**
     * If no nickname is found, displayNum is used; the number is used only when displayNum is
     * null, so an empty displayNum is returned as it is.
     */
    public static String getCallName(String source,String displayNum, Context context) {
        String currentNum = getCallNum(source);

        String name, originalNum;
        originalNum = currentNum;

        // 陌生人根据号码获取昵称
        VcardHelper vcardHelper = new VcardHelper(context);
        name = vcardHelper.matchNicknameByNumber(originalNum, context);
        if (TextUtils.isEmpty(name)) {
            name = displayNum == null ? originalNum : displayNum;
        }

        return name;
    }
    /**
     * Gets TelephonyManager's hidden getITelephony by reflection and calls endCall on its result;
     * every failure is caught and only printed, so callers can't tell whether the call ended.
     */
    public static void endGsmCall(Context context) {
        TelephonyManager telMag = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Class<TelephonyManager> c = TelephonyManager.class;
        Method getITelephony;
        try {
            getITelephony = c.getDeclaredMethod("getITelephony", (Class[]) null);
            getITelephony.setAccessible(true);
            ITelephony iTel = (ITelephony) getITelephony.invoke(telMag, (Object[]) null);
            // endCall is gone from the ITelephony this builds against; found at run time instead
            ITelephony.class.getMethod("endCall").invoke(iTel);
            Log.d(TAG, "end gsm call suc");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts exactly 11 digits starting 13, 14, 15, 17 or 18, optionally after one 0, e.g.
     * 13800138000 or 013800138000; spaces, hyphens and +86 fail, so callers strip them first.
     */
    public static boolean isMobileNumber(String number) {
        // 校验是不是手机号,如果不是手机号不进行处理
        Pattern p = Pattern
                .compile("^(0?)((13[0-9])|(14[0-9])|(15[0-9])|(17[0-9])|(18[0-9]))\\d{8}$");
        Matcher m = p.matcher(number);
        return m.matches();
    }

    /**
     * 从号码中获取基础号段(校验是不是手机号,如果不是返回空串)
     * @param number
     * @return
     */
    public static String getMobilePhoneBaseNumber(String number) {
    	// Accepts the same numbers as isMobileNumber plus a +86 form and returns "" for anything
    	// else; then a leading 0 or +86 is cut, so +8613800138000 and 013800138000 both give
    	// 13800138000.
    	Pattern p = Pattern
                .compile("^((0?)|(\\+86)?)((13[0-9])|(14[0-9])|(15[0-9])|(17[0-9])|(18[0-9]))\\d{8}$");
        Matcher m = p.matcher(number);
        if (!m.matches()) {
        	return "";
        }
        
        // 前面是0情况
        Pattern p06 = Pattern
				.compile("^(0)\\d{11}$");
        Matcher m06 = p06.matcher(number);
        if(m06.matches()){
        	number = number.substring(1);
        }else{
        	
            // +86情况
            Pattern p86 = Pattern
    				.compile("^(\\+86)\\d{11}$");
            Matcher m86 = p86.matcher(number);
            if(m86.matches()){
            	number = number.substring(3);
            }
        }
        
        return number;
    }
    
    /**
     * Records whether +86 was present before spaces, parentheses and +86 are stripped; a result
     * that isn't a mobile number then gets a leading 0, so +86 (20) 22345678 becomes 02022345678
     * but +86 138 0013 8000 becomes 13800138000. Null or empty input is returned as given.
     */
    public static String replaceSpecialNum(String number) {
    	
    	boolean isContains = false;
    	if(!TextUtils.isEmpty(number)){
    		if(number.contains("+86")){
    			isContains = true;
    		}
    		
    		number = number.replaceAll(" ","");
    		number = number.replaceAll("\\(", "");
    		number = number.replaceAll("\\)", "");
    		number = number.replaceAll("\\+86", "");
    		if(!isMobileNumber(number)){
    			if(isContains){
    				String newNumber = "0" + number;
    				number = newNumber;
    			}
    		}
    	}
    	return number;
    }

    /**
     * Only SIM_STATE_ABSENT yields false; every other state, including unknown and locked ones,
     * and any exception count as a SIM being present.
     */
    public static boolean isSimExist(Context context) {
        boolean isExist;
        try {
            TelephonyManager telMag = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);        
            int simState = telMag.getSimState();
            JeLog.d(TAG, "simState "+simState);
            switch (simState) {
            case TelephonyManager.SIM_STATE_UNKNOWN:
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
            case TelephonyManager.SIM_STATE_READY:    	// 存在 sim
                isExist = true;
                break;
            case TelephonyManager.SIM_STATE_ABSENT:    //不存在 sim
                isExist = false;
                break;
            default:
                isExist = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isExist = true;
        }
        return isExist;
    }
    
    /**
     * Strips the sip code from preferences only when VcardHelper reports a sip account for the
     * number as given and the number starts with that code, e.g. code 9 turns 91001 into 1001.
     */
    public static String replaceSipCodeFromWorkPager(Context context, String workPager){
    	String sipCode = "";
    	
    	if(!TextUtils.isEmpty(workPager)){
	    	VcardHelper vcardHelper = new VcardHelper(context);
	    	// 若是sip账号，则去掉workPager号码中的sipCode
	    	if(vcardHelper.isSipAccountExist(workPager)){
	    		sipCode = PrefUtils.getSipCodeFromPreferece(context);
	    		if(!TextUtils.isEmpty(sipCode) && workPager.startsWith(sipCode)){
	    			String newNumber = workPager.substring(sipCode.length());
	    			workPager = newNumber;
	    		}
	    	}
    	}

    	return workPager;
    }
    
    /**
     * 先获取呼叫号码，若为sip账号，则是+sipCode格式；因此需要去除加上的sipcode
     * @param workPager
     * @param sipCode
     * @return
     */
    public static String delSipCodeFromWorkPager(String workPager,String sipCode){
    	// Same prefix removal without the account check or preference read; an empty number or
    	// code leaves the number unchanged.
    	String newNumber = workPager;
    	if(!TextUtils.isEmpty(workPager) && !TextUtils.isEmpty(sipCode)){
    		if(workPager.startsWith(sipCode)){
    			newNumber = workPager.substring(sipCode.length());
    		}
    	}

    	return newNumber;
    }

    /**
     * Prepends the preference sip code for a known sip account only when it isn't already there,
     * so a second call doesn't double it.
     */
    public static String addSipcode2WorkPager(Context context, String workPager){
    	String sipCode = "";
    	
    	if(!TextUtils.isEmpty(workPager)){
	    	VcardHelper vcardHelper = new VcardHelper(context);
	    	if(vcardHelper.isSipAccountExist(workPager)){

	    		sipCode = PrefUtils.getSipCodeFromPreferece(context);
	    		if(!TextUtils.isEmpty(sipCode) && !workPager.startsWith(sipCode)){
	    			String newNumber = sipCode+workPager;
	    			workPager = newNumber;
	    		}
	    	}
    	}

    	return workPager;
    }
    
    /**
     * 根据电话号码获取联系人名字
     * @param context
     * @param phoneNum
     * @return
     */
	public static String getContactNameFromPhoneNum(Context context, String phoneNum){
		// Returns "" when the cursor is null or no row has exactly this phonenum; with several
		// matches the first row's name wins, and the cursor is closed on both paths.
		String name = "";
		ContentResolver mContentResolver = context.getContentResolver();
		Cursor mCursor = mContentResolver.query(UserDataMeta.LocalContactTable.CONTENT_URI, 
				null, "phonenum =? ", new String[]{phoneNum}, null);
		
		if(mCursor != null && mCursor.moveToFirst()){
			name = mCursor.getString(mCursor.getColumnIndex("name"));
		}
		if(mCursor!=null){
	          mCursor.close();
	    }
		return name;
	}
	
	/**
	 * Adds a system contact with the given name and a mobile number unless a contact already has
	 * that number or that display name.
	 */
	public static void insertQiXinIntoContact(Context mContext ,String contactName, String contactPhoneNum){
        ContentValues values = new ContentValues();
        try {
            String selection =  ContactsContract.CommonDataKinds.Phone.NUMBER + "=? or " +
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "=?";
            String[] selectionArgs = {contactPhoneNum, contactName};
            Cursor cursor = mContext.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    selection, selectionArgs, null);
            // Any match, even a name match with a different number, ends the method without
            // inserting.
            if (cursor != null && cursor.moveToNext()) {
                cursor.close();
                return;
            }
            if (cursor != null) {
                cursor.close();
            }

            // 首先向RawContacts.CONTENT_URI执行一个空值插入，
            // 目的是获取系统返回的rawContactId  
            Uri rawContactUri = mContext.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);  
            // The raw contact id comes from the returned Uri, and both data rows below link to it
            // through RAW_CONTACT_ID.
            long rawContactId = ContentUris.parseId(rawContactUri);  
            values.clear();  
              
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);  
             // 设置内容类型  
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);  
            // 设置联系人名字  
            values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contactName);  
             // 向联系人的URI添加联系人名字  
            mContext.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);  
            values.clear();
            
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);  
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);  
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contactPhoneNum);    
            // 手机号码  
            values.put(ContactsContract.CommonDataKinds.Phone.TYPE,ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);  
            // The three inserts are separate calls, so an exception after the first keeps the rows
            // already written; every exception is caught and printed.
            mContext.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);  	
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
