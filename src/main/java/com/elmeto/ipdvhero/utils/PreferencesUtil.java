/*
 * Keeps app settings, login tokens, device connection details and a few cached lists in one
 * private SharedPreferences file named "pre", through static setter and getter pairs that each
 * read or write one fixed key. The file and one shared Editor are opened when the class loads, so
 * MainApplication.getContext() must already return a context before any member here is first used.
 * Each setter puts its value on the shared editor and calls commit(), which writes the change
 * before returning. Getters read the same key with a fixed default, so a never-written setting and
 * a setting written with that default look the same. Message-type, black-list and track lists are
 * kept as JSON text made by Gson and rebuilt from it on read.
 */
package com.elmeto.ipdvhero.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.social.PictureFile;
import com.elmeto.ipdvhero.social.PlayerMessage;

import java.util.ArrayList;
import java.util.List;

public class PreferencesUtil {

	/**
	 * Opened during static initialisation, so the first touch of any method here opens the file;
	 * if the application context is not yet set, class loading fails at this point.
	 */
	private static SharedPreferences preferences = MainApplication.getContext().getSharedPreferences("pre",
			MainApplication.getContext().MODE_PRIVATE);
	/**
	 * One Editor serves every setter for the life of the process, so a put made by one setter is
	 * written by whichever commit() runs next on this editor.
	 */
	private static SharedPreferences.Editor editor = preferences.edit();


	/**
	 * Each constant below is the key of one stored entry, so renaming a value orphans data already
	 * saved under the old key.
	 */
	private static final String APP_SERVER_VERSION = "com.elmeto.ipdvhero.app.server.version";

	private static final String msg_type_list = "com.elmeto.ipdvhero.type.list.msg.update";

	private static final String is_developer = "com.elmeto.nightpro.developer";
	private static final String rename_file_flag = "rename_file_flag";

	private static final String app_law_id = "app_law_id";
	private static final String app_law_version = "app_law_version";
	private static final String new_message_friend_time = "new_message_friend_time";
	private static final String new_message_friend_content = "new_message_friend_content";
	private static final String new_message_comment_time = "new_message_comment_time";
	private static final String new_message_comment_content = "new_message_comment_content";
	private static final String new_message_system_time = "new_message_system_time";
	private static final String new_message_system_content = "new_message_system_content";

	private static final String black_bean = "black_bean";
	private static final String black_bean_fri = "black_bean_fri";
	private static final String black_bean_track = "black_bean_track";

	private static final String app_count = "app_count";

	private static final String main_check_version = "main_check_version";

	private static final String wx_unionID = "wx_unionID";
	private static final String qq_unionID = "qq_unionID";
	private static final String user_id = "user_id";
	private static final String app_firmware_version = "app_firmware_version";
	private static final String silence = "silence";
	private static final String auto_light = "auto_light";
	private static final String auto_light_linux = "auto_light_linux";

	private static final String osd = "osd";;
	private static final String cloud_service = "cloud_service";
	private static final String location = "location";
	private static final String setting_location = "setting_location";
	private static final String android8apssid = "android8apssid";
	private static final String android8appassword = "android8appassword";
	private static final String crash = "crash";
	private static final String native1 = "native";
	private static final String openposition = "openposition";
	private static final String dvip = "dvip";
	private static final String change_device_password = "change_device_password";
	private static final String wifi_password_error = "wifi_password_error";
	private static final String WEAKNET = "isWeakNet";

	private static final String phoneip = "phoneip";;
	private static final String PRIVATE = "private";
	private static final String LASTWIFINAME = "lastwifiname";
	private static final String SHOWUSERNAME = "showusername";
	private static final String charge_battery = "charge_battery";
	private static final String low_battery = "low_battery";
	private static final String wx_invalid_time = "wx_invalid_time";
	private static final String sina_invalid_time = "sina_invalid_time";
	private static final String facebook_invalid_time = "facebook_invalid_time";
	private static final String wx_refresh_token = "wx_refresh_token";
	private static final String wx_access_token = "wx_access_token";
	private static final String qq_access_token = "qq_access_token";
	private static final String sina_refresh_token = "sina_refresh_token";
	private static final String sina_access_token = "sina_access_token";
	private static final String facebook_uid = "facebook_uid";
	private static final String facebook_unionid = "facebook_unionid";
	private static final String facebook_access_token = "facebook_access_token";
	private static final String private_letter_toid = "private_letter_toid";
	private static final String login_token = "login_token";
	private static final String NOTIFYCATION_COLOR = "notifycation_color";
	private static final String MAINFRAGMENT_EDIT_STATUS = "mainfragment_edit_status";
	private static final String ISFRIST = "frist";
	private static final String user_country_code = "user_country_code";

	/**
	 * Every setter in this class follows this put-then-commit pattern; commit() writes before
	 * returning, on the calling thread, and its boolean result is not checked here.
	 */
	public static void setAppServerVersion(String app_version){
		editor.putString(APP_SERVER_VERSION, app_version);
		editor.commit();
	}
	/**
	 * Returns "" when nothing is stored, which callers cannot tell apart from a stored empty
	 * string.
	 */
	public static String getAppServerVersion(){
		return preferences.getString(APP_SERVER_VERSION, "");
	}
	/**
	 * The list is stored as a JSON array string, for example [1, 3, 6] becomes "[1,3,6]", and
	 * replaces any earlier list as a whole.
	 */
	public static void setAppMsgTypeList(ArrayList<Integer> msg_type){
		Gson gson = new Gson();
		String temp = gson.toJson(msg_type);
		editor.putString(msg_type_list, temp);
		editor.commit();
	}

	public static ArrayList<Integer> getAppMsgTypeList(){

		Gson gson = new Gson();
		String temp = preferences.getString(msg_type_list, "");
		// An absent or empty entry yields a new empty list rather than null, unlike the black-list
		// getters below, which return null in that case.
		if(!TextUtils.isEmpty(temp)){
			// The anonymous TypeToken subclass keeps the ArrayList<Integer> element type at
			// runtime despite erasure, so Gson builds Integer elements instead of guessing a type
			// for the numbers.
			return gson.fromJson(temp, new TypeToken<ArrayList<Integer>>() {
			}.getType());
		}else{
			return new ArrayList<>();
		}

	}
	public static void setIsDeveloper(boolean developer){
		editor.putBoolean(is_developer, developer);
		editor.commit();
	}

	public static boolean isDeveloper(){
		return preferences.getBoolean(is_developer, false);
	}

	/**
	 * Any int is accepted; getRenamedFileFlag returns -1 when this has never been called.
	 */
	public static void setIsRenamedFile(int renamedFlag){
		editor.putInt(rename_file_flag, renamedFlag);
		editor.commit();
	}

	public static int getRenamedFileFlag(){
		return preferences.getInt(rename_file_flag, -1);
	}

	/**
	 * Both values go into the same commit, so they are saved together.
	 */
	public static void setAppLawVersionID(int law_id, int version){
		editor.putInt(app_law_id, law_id);
		editor.putInt(app_law_version, version);
		editor.commit();
	}
	/**
	 * The array holds the version at index 0 and the law id at index 1, the reverse of the
	 * setter's argument order; each slot is -1 if never stored, for example after
	 * setAppLawVersionID(7, 2) this returns {2, 7}.
	 */
	public static int[] getAppLawVersioID(){
		int law_id = preferences.getInt(app_law_id, -1);
		int version = preferences.getInt(app_law_version, -1);
		return new int[] {version, law_id};
	}

	/**
	 * Types 1 and 2 share the friend slot, 3, 4, 9 and 10 share the comment slot and 6 uses the
	 * system slot, so a later message of any type in a group overwrites the earlier one; for
	 * example type 9 then type 3 leaves only the type 3 time and text.
	 */
	public static void setNewMessage(int type, String time, String name){
		switch (type){
			case 1:
			case 2:
				editor.putString(new_message_friend_time, time);
				editor.putString(new_message_friend_content, name);
				break;
			case 3:
			case 4:
			case 9:
			case 10:
				editor.putString(new_message_comment_time, time);
				editor.putString(new_message_comment_content, name);
				break;
			case 6:
				editor.putString(new_message_system_time, time);
				editor.putString(new_message_system_content, name);
				break;
		}

		// Runs even when the type matches no case, in which case nothing was put for this call.
		editor.commit();
	}

	/**
	 * Uses the same type groups as setNewMessage; the result is {time, name}, with "" for a known
	 * group that has nothing stored and {null, null} for any type outside the groups, for example
	 * type 5.
	 */
	public static String[] getNewMessage(int type){
		String time = null;
		String name = null;
		switch (type){
			case 1:
			case 2:
				name = preferences.getString(new_message_friend_content, "");
				time = preferences.getString(new_message_friend_time, "");
				break;
			case 3:
			case 4:
			case 9:
			case 10:
				name = preferences.getString(new_message_comment_content, "");
				time = preferences.getString(new_message_comment_time, "");
				break;
			case 6:
				name = preferences.getString(new_message_system_content, "");
				time = preferences.getString(new_message_system_time, "");
				break;
		}

		return new String[]{time, name};
	}


	/**
	 * Serialises the whole list to JSON and overwrites the previous black list entry.
	 */
	public static void setBlackBeanList(List<PlayerMessage> dvMessageList){
		Gson gson = new Gson();
		String temp = gson.toJson(dvMessageList);
		editor.putString(black_bean, temp);
		editor.commit();
	}
	/**
	 * Returns null, not an empty list, when nothing is stored or after loginOut has set the entry
	 * to "", so callers must check for null.
	 */
	public static List<PlayerMessage> getBlackBeanList(){

		Gson gson = new Gson();
		String temp = preferences.getString(black_bean, "");
		if(!TextUtils.isEmpty(temp)){
			// The TypeToken carries the PlayerMessage element type through erasure so Gson builds
			// PlayerMessage objects instead of generic maps.
			return gson.fromJson(temp, new TypeToken<List<PlayerMessage>>(){}.getType());
		}else{
			return null;
		}
	}
	/**
	 * Same JSON storage as setBlackBeanList but under its own key, so the two lists are kept
	 * apart.
	 */
	public static void setBlackBeanListFri(List<PlayerMessage> dvMessageList){
		Gson gson = new Gson();
		String temp = gson.toJson(dvMessageList);
		editor.putString(black_bean_fri, temp);
		editor.commit();
	}
	/**
	 * Null when the entry is absent or "", which loginOut also produces.
	 */
	public static List<PlayerMessage> getBlackBeanListFri(){

		Gson gson = new Gson();
		String temp = preferences.getString(black_bean_fri, "");
		if(!TextUtils.isEmpty(temp)){
			return gson.fromJson(temp, new TypeToken<List<PlayerMessage>>() {
			}.getType());
		}else{
			return null;
		}
	}
	/**
	 * Stores PictureFile items rather than PlayerMessage, under a third key that loginOut does not
	 * touch.
	 */
	public static void setBlackBeanListTrack(List<PictureFile> dvMessageList){
		Gson gson = new Gson();
		String temp = gson.toJson(dvMessageList);
		editor.putString(black_bean_track, temp);
		editor.commit();
	}
	/**
	 * Null when absent or empty; the element type comes from the TypeToken as in the other list
	 * getters.
	 */
	public static List<PictureFile> getBlackBeanListTrack(){

		Gson gson = new Gson();
		String temp = preferences.getString(black_bean_track, "");
		if(!TextUtils.isEmpty(temp)){
			return gson.fromJson(temp, new TypeToken<List<PictureFile>>() {
			}.getType());
		}else{
			return null;
		}
	}

	/**
	 * The stored count is read only to choose the branch: when nothing is stored (read as -1) the
	 * argument is saved as given, otherwise argument plus one is saved. For example, a first call
	 * with 3 stores 3, and a later call with 3 stores 4 whatever the stored value was.
	 */
	public static void setAppCount(int count){
		if(preferences.getInt(app_count, -1) == -1){
			editor.putInt(app_count, count);
		}else {
			editor.putInt(app_count, count + 1);
		}

		editor.commit();
	}
	/**
	 * -1 means setAppCount has never run.
	 */
	public static int getAppcount(){
		return preferences.getInt(app_count, -1);
	}

	public static void setIsMainCheckVersion(boolean is_check_version){
		editor.putBoolean(main_check_version, is_check_version);
		editor.commit();
	}

	/**
	 * The only boolean here whose default is true, so the check is treated as enabled until it is
	 * explicitly set to false.
	 */
	public static boolean getIsMainCheckVersion(){
		return preferences.getBoolean(main_check_version, true);
	}

	public static void setWxUnionid(String wx_unionid){
		editor.putString(wx_unionID, wx_unionid);
		editor.commit();
	}
	public static String getWxUnionid(){
		return preferences.getString(wx_unionID, "");
	}
	public static void setQQUnionid(String qq_unionid){
		editor.putString(qq_unionID, qq_unionid);
		editor.commit();
	}
	public static String getQQUnionid(){
		return preferences.getString(qq_unionID, "");
	}
	public static void setUserId(String user_ids){
		editor.putString(user_id, user_ids);
		editor.commit();
	}
	public static String getUserId(){
		return preferences.getString(user_id, "");
	}

	/**
	 * Empties both PlayerMessage lists and the user id in one commit, after which getBlackBeanList
	 * and getBlackBeanListFri return null and getUserId returns "".
	 */
	public static void loginOut(){
		editor.putString(black_bean, "");
		editor.putString(black_bean_fri, "");
		editor.putString(user_id, "");
		editor.commit();
	}

	public static void setDownloadedDvVersion(String downloadedDvVersion){
		editor.putString(app_firmware_version, downloadedDvVersion);
		editor.commit();
	}

	public static void setSilence(boolean is_Silence){
		editor.putBoolean(silence, is_Silence);
		editor.commit();
	}
	public static void setAutoLight(boolean is_AutoLight){
		editor.putBoolean(auto_light, is_AutoLight);
		editor.commit();
	}
	public static boolean getAutoLight(){
		return preferences.getBoolean(auto_light, false);
	}
	public static void setAutoLightLinux(boolean is_AutoLightLinux){
		editor.putBoolean(auto_light_linux, is_AutoLightLinux);
		editor.commit();
	}
	public static boolean getAutoLightLinux(){
		return preferences.getBoolean(auto_light_linux, false);
	}

	public static boolean getSilence(){
		return preferences.getBoolean(silence, false);
	}
	public static void setOSD(boolean is_OSD){
		editor.putBoolean(osd, is_OSD);
		editor.commit();
	}
	public static boolean getOSD(){
		return preferences.getBoolean(osd, false);
	}
	/**
	 * The parameter named location hides the key constant, so the key is written as the literal
	 * "location", which equals that constant's value; changing one without the other splits the
	 * setting across two keys.
	 */
	public static void setLocation(boolean location){
		editor.putBoolean("location", location);
		editor.commit();
	}
	/**
	 * Reads the same literal key as setLocation; false when never set.
	 */
	public static boolean getLocation(){
		return preferences.getBoolean("location", false);
	}
	public static void setCloudService(boolean cloudService){
		editor.putBoolean(cloud_service, cloudService);
		editor.commit();
	}
	public static boolean getCloudService(){
		return preferences.getBoolean(cloud_service, false);
	}
	public static void setSettingLocation(boolean location){
		editor.putBoolean(setting_location, location);
		editor.commit();
	}
	public static boolean getSettingLocation(){
		return preferences.getBoolean(setting_location, false);
	}
	/**
	 * Stored as given; getAndroid8ApSsid returns "" until this is called.
	 */
	public static void setAndroid8ApSsid(String android8apssid1){
		editor.putString(android8apssid, android8apssid1);
		editor.commit();
	}
	public static String getAndroid8ApSsid(){
		return preferences.getString(android8apssid, "");
	}
	/**
	 * Returns "" until setAndroid8ApPasssword has stored a value; the getter and setter share the
	 * three-s spelling in their names.
	 */
	public static String getAndroid8ApPasssword(){
		return preferences.getString(android8appassword, "");
	}
	public static void setAndroid8ApPasssword(String password){
		editor.putString(android8appassword, password);
		editor.commit();
	}
	public static void setCrash(boolean is_OSD){
		editor.putBoolean(crash, is_OSD);
		editor.commit();
	}
	public static boolean getCrash(){
		return preferences.getBoolean(crash, false);
	}
	public static void setSaveToNative(boolean saveToNative){
		editor.putBoolean(native1, saveToNative);
		editor.commit();
	}
	public static boolean getSaveToNative(){
		return preferences.getBoolean(native1, false);
	}
	public static void setOpenPosition(boolean openposition1){
		editor.putBoolean(openposition, openposition1);
		editor.commit();
	}
	public static boolean getOpenPosition(){
		return preferences.getBoolean(openposition, false);
	}
	/**
	 * The address is stored as a plain string with no format check; getDvip returns "" when unset.
	 */
	public static void setDvIp(String ip){
		editor.putString(dvip, ip);
		editor.commit();
	}
	public static String getDvip(){
		return preferences.getString(dvip, "");
	}
	public static void setChangeDevicePassword(boolean flag){
		editor.putBoolean(change_device_password, flag);
		editor.commit();
	}

	public static void setWifiPasswordError(boolean flag){
		editor.putBoolean(wifi_password_error, flag);
			editor.commit();
	}
	public static boolean getWifiPasswordError(){
		return preferences.getBoolean(wifi_password_error, false);
	}

	/**
	 * Defaults to false on read, so a fresh install reads false until this is called with true.
	 */
	public static void setIsFrist(boolean frist){
		editor.putBoolean(ISFRIST, frist);
		editor.commit();
	}

	public static boolean getIsFrist(){
		return preferences.getBoolean(ISFRIST, false);
	}


	/**
	 * False until setChangeDevicePassword(true) has been committed.
	 */
	public static boolean getChangeDevicePassword(){
		return preferences.getBoolean(change_device_password, false);
	}
	/**
	 * Stored verbatim; getPhoneip returns "" when nothing was saved.
	 */
	public static void setPhoneIp(String ip){
		editor.putString(phoneip, ip);
		editor.commit();
	}
	public static String getPhoneip(){
		return preferences.getString(phoneip, "");
	}
	public static void setPrivate(boolean flag){
		editor.putBoolean(PRIVATE, flag);
		editor.commit();
	}
	public static boolean getPrivate(){
		return preferences.getBoolean(PRIVATE, false);
	}
	public static void setIsWeakNet(boolean weak){
		editor.putBoolean(WEAKNET, weak);
		editor.commit();
	}
	public static boolean getIsWeakNet(){
		return preferences.getBoolean(WEAKNET,false);
	}
	public static void setShowUserName(boolean flag){
		editor.putBoolean(SHOWUSERNAME, flag);
		editor.commit();
	}
	public static boolean getShowUserName(){
		return preferences.getBoolean(SHOWUSERNAME, false);
	}
	public static void setLastWifiName(String name){
		editor.putString(LASTWIFINAME, name);
		editor.commit();
	}
	public static String getLastWifiName(){
		return preferences.getString(LASTWIFINAME, "");
	}

	public static void setChargeFlag(boolean flag){
		editor.putBoolean(charge_battery, flag);
		editor.commit();
	}

	public static boolean getChargeFlag(){
		return preferences.getBoolean(charge_battery, false);
	}
	public static void setLowBatteryFlag(boolean lowbattery){
		editor.putBoolean(low_battery, lowbattery);
		editor.commit();
	}

	public static boolean getLowBatteryFlag(){
		return preferences.getBoolean(low_battery, false);
	}

	/**
	 * Despite the general name, this writes the wx_invalid_time key; the Sina and FB variants
	 * below use their own keys.
	 */
	public static void setAccessTokenInvalidTime(String  time){
		editor.putString(wx_invalid_time, time);
		editor.commit();
	}

	public static void setAccessTokenInvalidTimeSina(String  time){
		editor.putString(sina_invalid_time, time);
		editor.commit();
	}

	public static void setAccessTokenInvalidTimeFB(String  time){
		editor.putString(facebook_invalid_time, time);
		editor.commit();
	}

	public static String getAccessTokenInvalidTimeSina(){
		return preferences.getString(sina_invalid_time, "");
	}

	/**
	 * Reads the same wx_invalid_time key written by setAccessTokenInvalidTime.
	 */
	public static String getAccessTokenInvalidTime(){
		return preferences.getString(wx_invalid_time, "");
	}

	public static String getAccessTokenInvalidTimeFB(){
		return preferences.getString(facebook_invalid_time, "");
	}

	/**
	 * Writes wx_refresh_token; getRefreshToken reads the same key.
	 */
	public static void setRefreshToken(String token_refresh){
		editor.putString(wx_refresh_token, token_refresh);
		editor.commit();
	}

	/**
	 * Writes wx_access_token; getAccessToken reads it back and returns "" when absent.
	 */
	public static void setAccessToken(String access_token){
		editor.putString(wx_access_token, access_token);
		editor.commit();
	}

	public static void setAccessTokenQQ(String qq_token){
		editor.putString(qq_access_token, qq_token);
		editor.commit();
	}

	public static String getAccessTokenQQ(){
		return preferences.getString(qq_access_token, "");
	}

	public static String getAccessToken(){
		return preferences.getString(wx_access_token, "");
	}

	public static void setRefreshTokenSina(String token_refresh){
		editor.putString(sina_refresh_token, token_refresh);
		editor.commit();
	}

	public static void setAccessTokenSina(String access_token){
		editor.putString(sina_access_token, access_token);
		editor.commit();
	}

	/**
	 * The three FB setters each commit separately, so a failure between them can leave the uid,
	 * token and union id out of step.
	 */
	public static void setFbUid(String uid){
		editor.putString(facebook_uid, uid);
		editor.commit();
	}

	public static void setFbAccessToken(String accesstoken){
		editor.putString(facebook_access_token, accesstoken);
		editor.commit();
	}

	public static void setFbUnionId(String unionid){
		editor.putString(facebook_unionid, unionid);
		editor.commit();
	}

	public static String getFbUnionId(){
		return preferences.getString(facebook_unionid, "");
	}

	public static String getFBUid(){
		return preferences.getString(facebook_uid, "");
	}

	public static String getFBAccessToken(){
		return preferences.getString(facebook_access_token, "");
	}

	public static String getAccessTokenSina(){
		return preferences.getString(sina_access_token, "");
	}

	public static String getRefreshTokenSina(){
		return preferences.getString(sina_refresh_token, "");
	}

	public static String getRefreshToken(){
		return preferences.getString(wx_refresh_token, "");
	}
	public static void setPrivateLetterToID(String name){
		editor.putString(private_letter_toid, name);
		editor.commit();
	}

	public static String getPrivateLetterToID(){
		return preferences.getString(private_letter_toid, "");
	}

	/**
	 * Kept as a long under the login_token key; getTokenExpiration returns 0 when no value has
	 * been stored.
	 */
	public static void setTokenExpiration(long date){
		editor.putLong(login_token, date);
		editor.commit();
	}

	/**
	 * 0 is returned both when unset and when 0 was stored.
	 */
	public static long getTokenExpiration(){
		return preferences.getLong(login_token, 0);
	}

	public static void setNotifycationColor(boolean color){
		editor.putBoolean(NOTIFYCATION_COLOR, color);
		editor.commit();
	}

	public static boolean getNotifycationColor(){
		return preferences.getBoolean(NOTIFYCATION_COLOR, false);
	}

	public static void setMainfragmentEditStatus(boolean editStatus){
		editor.putBoolean(MAINFRAGMENT_EDIT_STATUS, editStatus);
		editor.commit();
	}

	public static boolean getMainfragmentEditStatus(){
		return preferences.getBoolean(MAINFRAGMENT_EDIT_STATUS, false);
	}

	/**
	 * Any int is stored; getCountryCode returns -1 when nothing is stored, so -1 cannot be told
	 * apart from an unset code.
	 */
	public static void setUserCountryCode(int code){
		editor.putInt(user_country_code, code);
		editor.commit();
	}

	/**
	 * Reads the key written by setUserCountryCode despite the shorter name.
	 */
	public static int getCountryCode(){
		return preferences.getInt(user_country_code, -1);
	}
}
