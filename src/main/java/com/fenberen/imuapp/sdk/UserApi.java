/*
 * Static client calls for a music service's user features: device and third-party login, playback
 * feedback, favorites, sharing and follow lists, analytics beacons, and opening a payment web
 * page. Most methods first make sure MusicApplication holds system properties, calling
 * SystemApi.querySystemProperties when they are null. They then build a query string and hand a
 * relative command plus parameters to HttpRequest.HttpRequest4String, returning its raw response
 * text. Both login variants store session fields and, on a response without exId, a parsed user in
 * MusicApplication. The favorites and feedback calls read their product type back from
 * MusicApplication. The device login, addShare and getFollows sign their requests with an HMAC
 * over fields joined by "__".
 */
package com.fenberen.imuapp.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.fenberen.imuapp.activity.WebViewActivity;
import com.fenberen.imuapp.app.MusicApplication;
import com.fenberen.imuapp.app.MusicException;
import com.fenberen.imuapp.model.PayRequest;
import com.fenberen.imuapp.utils.HttpRequest;
import com.fenberen.imuapp.utils.Signature;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class UserApi {
	/**
	 * 电台操作行为常量
	 */
	public static final int FEEDBACK_ACTION_FAVORITES = 0;
	public static final int FEEDBACK_ACTION_TRASH = 1;
	public static final int FEEDBACK_ACTION_NEXT = 2;
	public static final int FEEDBACK_ACTION_PREV = 3;
	public static final int FEEDBACK_ACTION_PLAYING = 4;
	public static final int FEEDBACK_ACTION_PLAYED = 5;
	
	/**
	 * 用户登陆
	 * @param imsi
	 * @param productType
	 * @param source
	 * @param version
	 * @param appKey
	 * @return
	 * @throws IOException 
	 */
	public static String login(String imsi, String productType,String source, String version,String appKey) throws IOException{
		
		// A failure to load properties is only printed here, so login goes on and sends the
		// request anyway; addShare, getFollows and payReq instead turn the same failure into a
		// MusicException.
		try {
			if(MusicApplication.getProperties() == null){
				SystemApi.querySystemProperties();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The session fields are written before the request, so they stay set even if the HTTP
		// call throws; a device login always records account type "0".
		MusicApplication.setImsi(imsi);
		MusicApplication.setAccountType("0");
		MusicApplication.setSource(source);
		MusicApplication.setProductType(productType);
		MusicApplication.setVersion(version);
		String url = "Login?";
		long timestamp = System.currentTimeMillis();
		// The signed string joins IMSI, timestamp, client type 1 and product type with "__"; IMSI
		// 460001, timestamp 1000 and product type 7 give 460001__1000__1__7. The same timestamp
		// variable is reused in the query below, so the signed and sent values match.
		String BaseString = imsi+"__"+timestamp+"__"+"1"+"__"+productType;
		String sig = "";
		//生成sig签名
		try {
			// If signing throws, the error is only printed, sig keeps its initial value and the
			// request is still sent with it as Sig.
			sig = Signature.calculateRFC2104HMAC(BaseString, appKey);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		String param = "IMSI="+imsi+"&Timestamp="+timestamp+"&Source="+source+
							"&ClientType="+"1"+"&ProductType="+productType+
							"&Version="+version+"&DeviceType="+URLEncoder.encode(Build.MODEL)+"&Sig="+URLEncoder.encode(sig);
		String retStr = HttpRequest.HttpRequest4String(url, param, true);
		try {
			// Only a body whose exId is missing or JSON null is parsed into the current user; a
			// non-JSON body or parse error is printed and the raw text is still returned for the
			// caller to inspect.
			JSONObject retObj = new JSONObject(retStr);
			if(retObj.isNull("exId")){
				MusicApplication.setUser(JsonPaser.parseUser(retObj));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retStr;
	}
	
	/**
	 * 第三方用户登陆
	 * @param id
	 * @param type
	 * @param productType
	 * @param imsi
	 * @param source
	 * @param version
	 * @return
	 * @throws IOException
	 */
	 public static String login(String id, String type, String productType, String imsi, String source, String version) throws IOException {
		 // Same property preload as the device login: failures are printed and the login
		 // continues.
		 try {
			if(MusicApplication.getProperties() == null){
				SystemApi.querySystemProperties();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		 
		 // Unlike the device login, the account type is the caller's third-party type, and the
		 // account id is stored as well.
		 MusicApplication.setImsi(imsi);
	     MusicApplication.setAccountType(type);
	     MusicApplication.setAccount(id);
	     MusicApplication.setSource(source);
	     MusicApplication.setVersion(version);
	     MusicApplication.setProductType(productType);
	     
	     String url = "LoginForThirdParty?";
	     long timestamp = System.currentTimeMillis();
	     // The id is URL-encoded; IMSI is inserted without URL encoding.
	     String param = "Id="+URLEncoder.encode(id)+"&Timestamp="+timestamp+"&ThirdPartyType="+type+
	    		 "&IMSI="+imsi+"&ClientType="+"1"+"&ProductType="+productType+"&Version="+version+
	    		 "&DeviceType="+URLEncoder.encode(Build.MODEL);
		 
	     // No Sig is computed for this login; the request carries only the plain fields.
	     String retStr = HttpRequest.HttpRequest4String(url, param, true);
	     try {
	    	JSONObject retObj = new JSONObject(retStr);
	    	if(retObj.isNull("exId")){
	    		MusicApplication.setUser(JsonPaser.parseUser(retObj));
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
	     return retStr;	
	 }
	
	 /**
	  * 用户反馈行为
	  * @param userId
	  * @param radioId
	  * @param trackId
	  * @param startTime
	  * @param preTrackId
	  * @param action
	  * @param imsi
	  * @param cellId
	  * @param musicName
	  * @param artist
	  * @param X
	  * @param Y
	  * @return
	  * @throws IOException
	  * @throws MusicException
	  */
	public static String feedback(int userId, int radioId, int trackId,
			String startTime, int preTrackId,int action,
			String imsi,String cellId,String musicName,String artist,
			double X,double Y) throws IOException, MusicException {
		String url = "auth.do?cmd=actionFeedback&";
		// Title and creator are optional: null becomes an empty value, anything else is
		// URL-encoded, while startTime, IMSI and cellId are inserted as given.
		if(musicName == null){
			musicName = "";
		}else{
			musicName = URLEncoder.encode(musicName);
		}
		if(artist == null){
			artist = "";
		}else{
			artist = URLEncoder.encode(artist);
		}
		// Coordinates are sent only when both are non-zero, so X=116.3 with Y=0 still sends
		// X=0&Y=0; when real values are sent, Y comes before X.
		String xy = "&X=0"+"&Y=0";
		if(X != 0 && Y != 0){
			xy = "&Y="+Y+"&X="+X;
		}
		// The product type is read from MusicApplication rather than passed in, so it is whatever
		// a login last stored.
		String param = "UserId=" + userId + "&RadioId=" + radioId + "&TrackId=" + trackId
				+ "&PlayedTime=" + startTime + "&PreTrackId=" + preTrackId +
				"&Action="+action+"&IMSI="+imsi+"&CellID="+cellId+"&Title="+musicName+"&Creator="+
				artist+xy+
				"&ClientType="+"1"+"&ProductType="+MusicApplication.getProductType();
		return HttpRequest.HttpRequest4String(url, param, false);
	}

	/**
	 * 收藏歌曲到喜欢列表
	 * @param userId
	 * @param trackId
	 * @return
	 * @throws IOException
	 * @throws MusicException
	 */
	public static String addToFavorite(int userId, int trackId)throws IOException, MusicException {
		// The response text is returned unparsed; removeFromFavorite below differs only in its
		// command name.
		String url = "auth.do?cmd=addMusicToFavorities&";
		String param = "TrackId=" + trackId + "&UserId=" + userId+
				"&ClientType="+"1"+"&ProductType="+MusicApplication.getProductType();
		return HttpRequest.HttpRequest4String(url, param, false);
	}
	
	/**
	 * 从喜欢列表删除歌曲
	 * @param userId
	 * @param trackId
	 * @return
	 * @throws IOException
	 * @throws MusicException
	 */
	public static String removeFromFavorite(int userId,int trackId) throws IOException, MusicException {
		String url = "auth.do?cmd=removeMusicFromFavorities&";
		String param = "TrackId=" + trackId + "&UserId=" + userId +
				"&ClientType="+"1"+"&ProductType="+MusicApplication.getProductType();
		return HttpRequest.HttpRequest4String(url, param, false);
	}
	
	/**
	 * 查询收藏列表
	 * @param page
	 * @param count
	 * @param isQueryLrc
	 * @return
	 * @throws IOException
	 * @throws MusicException
	 */
	public static String queryFavorite(int page, int count, boolean isQueryLrc) throws IOException, MusicException {
		// page and count are sent as Page and Pagesize without range checks; ReturnLRC is 1 when
		// lyrics are requested and 0 otherwise.
		String url = "auth.do?cmd=queryRadioFavorities&";
		String param = "Page=" + page + "&Pagesize=" + count +
				"&ClientType="+"1"+"&ProductType="+MusicApplication.getProductType();
		
		if(isQueryLrc){
			param = param+"&ReturnLRC=1";
		}else{
			param = param+"&ReturnLRC=0";
		}
		
		return HttpRequest.HttpRequest4String(url, param, false);
	}
	
	/**
	 * 分享信息
	 * @param UserId
	 * @param Content
	 * @param Auth_Type
	 * @param appKey
	 * @return
	 * @throws IOException
	 * @throws MusicException
	 */
	public static String addShare(int UserId, String Content,int Auth_Type,String appKey) throws IOException, MusicException {
		// Here a property load failure becomes a MusicException, because the request below reads
		// getUacUrl from the loaded properties.
		try {
			if(MusicApplication.getProperties() == null){
				SystemApi.querySystemProperties();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new MusicException("system properties not loaded: " + e);
		}
		String url = "uac?cmd=add_share&";
		long timestamp = System.currentTimeMillis();
		// The signed string joins user id, raw content, auth type and timestamp, so user 5,
		// content hi, type 2 and timestamp 1000 give 5__hi__2__1000. The content is signed before
		// URL encoding, while the query carries the encoded form.
		String BaseString = UserId+"__"+Content+"__"+Auth_Type+"__"+timestamp;
		String sig = "";
		//生成sig签名
		try {
			sig = Signature.calculateRFC2104HMAC(BaseString, appKey);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		String  param = "ProductType="+MusicApplication.getProductType()+"&UserId="+UserId+"&Content="+URLEncoder.encode(Content)+
				"&Auth_Type="+Auth_Type+"&Timestamp="+timestamp+"&Sig="+URLEncoder.encode(sig);
		// Unlike the login and favorites calls, the base URL is passed explicitly, taken from the
		// loaded properties.
		return HttpRequest.HttpRequest4String(MusicApplication.getProperties().getUacUrl(), url, param, 10*1000, 10*1000, true);
	}
	
	/**
	 * 获取关注列表
	 * @param RelationType
	 * @param UserId
	 * @param Auth_Type
	 * @param Page
	 * @param Count
	 * @param appKey
	 * @return
	 * @throws IOException
	 * @throws MusicException
	 */
	public static String getFollows(int RelationType,int UserId,int Auth_Type,int Page,int Count, String appKey) throws IOException, MusicException {
		try {
			if(MusicApplication.getProperties() == null){
				SystemApi.querySystemProperties();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new MusicException("system properties not loaded: " + e);
		}
		String url = "uac?cmd=get_follows&";
		long timestamp = System.currentTimeMillis();
		// Only relation type, user id, auth type and timestamp are signed; Page and Pagesize are
		// sent but not covered by Sig.
		String BaseString = RelationType+"__"+UserId+"__"+Auth_Type+"__"+timestamp;
		String sig = "";
		//生成sig签名
		try {
			sig = Signature.calculateRFC2104HMAC(BaseString, appKey);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		String param = "ProductType="+MusicApplication.getProductType()+"&RelationType="+RelationType+"&UserId="+UserId+
				"&Auth_Type="+Auth_Type+"&Timestamp="+timestamp+"&Sig="+URLEncoder.encode(sig)+"&Page="+Page+"&Pagesize="+Count;
		return HttpRequest.HttpRequest4String(MusicApplication.getProperties().getUacUrl(), url, param, 10*1000, 10*1000, true);
	}
	

	/**
	 * 反馈分析数据
	 * @param context
	 * @param map 可含 action、flux、content、contentid
	 * @return
	 * @throws IOException
	 * @throws MusicException
	 */
	public static String access(Context context,HashMap<String, String> map) throws IOException, MusicException {
		// Property load failures are printed and ignored here, and the beacon is still sent.
		try {
			if(MusicApplication.getProperties() == null){
				SystemApi.querySystemProperties();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String url = "_access.jpg?";
		String action = map.get("action");
		String flux = map.get("flux");
		String content = map.get("content");
		String contentId = map.get("contentid");
		StringBuffer param = new StringBuffer();
		param.append("clientos=1");
		
		// The identity sent as imsi is chosen in order: a positive user id (imsitype 1), else an
		// IMSI longer than four characters (imsitype 2), else an IMEI that is non-empty and not
		// the text null in any case (imsitype 3). If none qualifies, no imsi is sent, so user id 0
		// with IMSI 4600 falls through to the IMEI check.
		int userid = SystemUtil.getUserId(context);
		if(userid > 0){
			param.append("&imsi="+userid);
			param.append("&imsitype=1");
		}else{
			String imsi = SystemUtil.getExactImsi(context);
			if( imsi != null && imsi.length() > 4 ){
				param.append("&imsi="+URLEncoder.encode(imsi));
				param.append("&imsitype=2");
			}else{
				String imei = SystemUtil.getExactImei(context);
				if(imei != null && imei.length() != 0 && imei.compareToIgnoreCase("null")!=0){
					param.append("&imsi="+URLEncoder.encode(imei));
					param.append("&imsitype=3");
				}
			}
		}
		
		String versionnum=null,porttype=null,subporttype=null,chanel=null;
		// The four lookups share one try, so if one throws, it and every later value stay null and
		// are left out; a failure in getProductType drops porttype, subporttype and chanel but
		// keeps versionnum.
		try {
			versionnum = SystemUtil.getAppVersionNum(context);
			porttype = SystemUtil.getProductType(context);
			subporttype = SystemUtil.getSubPortType(context);
			chanel = SystemUtil.getChannel(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Each optional field is appended only when non-null, so map keys that are absent simply
		// do not appear in the query.
		if(versionnum!=null) param.append("&versionnum="+URLEncoder.encode(versionnum) );
		if(flux!=null) param.append("&flux="+URLEncoder.encode(flux));
		if(porttype!=null) param.append("&porttype="+URLEncoder.encode(porttype));
		if(subporttype!=null) param.append("&subporttype="+URLEncoder.encode(subporttype));
		if(chanel!=null) param.append("&chanel="+URLEncoder.encode(chanel));
		if(content!=null) param.append("&content="+URLEncoder.encode(content));
		if(contentId!=null) param.append("&contentid="+URLEncoder.encode(contentId));
		if(action!=null) param.append("&action="+URLEncoder.encode(action));
		String result = "";
		// A FileNotFoundException from the request makes the method return an empty string; other
		// IOExceptions reach the caller.
		try{
			result = HttpRequest.HttpRequest4String(MusicApplication.getFbUrl(), url, param.toString(), 10*1000, 10*1000, true);
		}catch(FileNotFoundException fe){
			//忽略404
		}
		return result;
	}
	
	/**
	 *	平台充值CP
	 * @param context
	 * @param operate
	 * @param mobileNum
	 * @param songId
	 * @param songDescription
	 * @param productId
	 * @param cpId
	 * @param orderId
	 * @param timestamp
	 * @param sig
	 * @throws IOException
	 * @throws MusicException
	 */
	public static void payReq(
			Context context, 
			String operate, 
			String mobileNum, 
			String songId, 
			String songDescription,
			String productId, 
			String cpId, 
			String orderId, 
			String timestamp,
			String sig) throws IOException, MusicException {
		
		// No HTTP call is made here; the payment URL must come from the loaded properties, so a
		// load failure is raised as a MusicException.
		try {
			if(MusicApplication.getProperties() == null){
				SystemApi.querySystemProperties();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new MusicException("system properties not loaded: " + e);
		}
		String imsi = SystemUtil.getImsi(context);
		String url = MusicApplication.getProperties().getPlatformPayUrl();
		
		// WebViewActivity receives the URL and every payment field bundled as one PayRequest
		// extra; orderId, timestamp and sig arrive already computed, and only the IMSI is read
		// from the device.
		Intent akIntent = new Intent(context,WebViewActivity.class);
		akIntent.putExtra("url", url);
		PayRequest payRequest = new PayRequest();
		payRequest.setImsi(imsi);
		payRequest.setOperate(operate);
		payRequest.setMobileNum(mobileNum);
		payRequest.setSongId(songId);
		payRequest.setSongDescription(songDescription);
		payRequest.setProductId(productId);
		payRequest.setCpId(cpId);
		payRequest.setOrderId(orderId);
		payRequest.setTimestamp(timestamp);
		payRequest.setSig(sig);
		akIntent.putExtra("payRequest", payRequest);
		context.startActivity(akIntent);
	}
}
