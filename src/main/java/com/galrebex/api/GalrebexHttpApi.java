/*
 * Wraps HTTP calls to the app's backend. Each instance targets one URL fixed at construction,
 * either used as given or built from a base address read through ConfigureDao plus a path, as
 * chosen by UrlType. A method then sends a GET or POST through its own HttpClient and hands the
 * body to a parser: plain key=value lines, java.util.Properties, or JSON read by the json package
 * parsers. Most methods wrap HttpException in IOException, a few rethrow it, and getProperty and
 * postUserResgister swallow it and return null.
 */
package com.galrebex.api;

import android.content.Context;
import android.util.Log;

import com.galrebex.dao.ConfigureDao;
import com.galrebex.data.AllStarTop;
import com.galrebex.data.Configure;
import com.galrebex.data.JoinTop;
import com.galrebex.data.StarTopHelp;
import com.galrebex.data.Vote;
import com.galrebex.error.ConnectionFailException;
import com.galrebex.error.ConnectionTimeoutException;
import com.galrebex.http_library.HttpClient;
import com.galrebex.http_library.HttpException;
import com.galrebex.http_library.Response;
import com.galrebex.json.AllStarTopParser;
import com.galrebex.json.CoupleMatchParser;
import com.galrebex.json.JoinTopParser;
import com.galrebex.json.StarInfoParser;
import com.galrebex.json.StarScoreParser;
import com.galrebex.json.StarTopParser;
import com.galrebex.util.HistoryMsg;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GalrebexHttpApi {

	private static final String TAG = GalrebexHttpApi.class.getSimpleName();
	protected static final boolean DEBUG = false;
	
	// Actions
	public static final String FIRST_CONFIG_URL  = "https://config.example/web_content/ctface/android_settings.properties";
	public static final String SECOND_CONFIG_URL = "https://config.example/web_content/ctface/android_settings.properties";
	public static final String LOGIN_URL = "https://203.0.113.10:8888/start_face_service/user/login.json";
	public static final String RESGITER_URL = "https://203.0.113.10:8888/start_face_service/user/register.json";
	public static final String UPDATE_URL = "https://203.0.113.10:8888/start_face_service/status/update.json";
	/**
	 * Path templates with positional specifiers for String.format, appended to a base address by
	 * the COMMON_URL constructor; TOP_MARK_URL uses %4$d, so its score argument must be an integer
	 * type.
	 */
	public static final String SEARCH_URL      = "/search/get_match_stars/?ch=%1$s&pf=android&ve=%2$s&imsi=%3$s&tc=%4$s&nt=%5$s";
	public static final String TOP_STAR_URL    = "/ranking/get_one_star/?ch=%1$s&pf=android&ve=%2$s&star_id=%3$s&star_name=%4$s&count=100";
	public static final String TOP_MARK_URL    = "/score/mark/?ch=%1$s&pf=android&ve=%2$s&rank_id=%3$s&score=%4$d";
	public static final String GET_CLIENTID_URL = "/client/get_id/?phone_id=%1$s&pro_ch=%2$s&pf=android&ve=%3$s";
	public static final String SEARCHCH        = "88889";
	public static final String JOIN_TOP_URL    = "/ranking/join_top/?ch=%1$s&pf=android&ve=%2$s&star_id=%3$s&img_id=%4$s&search_img=%5$s&simi=%6$s&username=%7$s";
	public static final String GET_JOIN_TOP_URL= "/ranking/status/?rank_id=%1$s&star_id=%2$s";
	public static final String ALL_TOP_STAR_URL= "/ranking/get_all_stars/?ch=%1$s&pf=android&ve=%2$s&count=100";
	public static final String GET_SCORE_URL   = "/vote/get_vote/?period_num=%1$s";
	public static final String USER_VOTE       = "/vote/send_vote/?vote_id=%1$s&period_num=%2$s&suggestion=%3$s";
	public static final String COUPLE_SEARCH_URL = "/search/couple_match/?ch=%1$s&pf=android&ve=%2$s&img1=%3$s&img2=%4$s&imsi=%5$s&tc=%6$s&nt=%7$s";
	// Urls
	public static final String SYSTEMADDR = "http://service.example:9010";
	public static final String IMAGEADDR = "http://service.example:9030";

	
	public static final int TYPE_COMMON_URL = 0x00;
	public static final int TYPE_IMAGE_URL = 0x01;

	/**
	 * Selects how the three-argument constructor turns apiBaseUrl into the final request URL.
	 */
	public enum UrlType {
		COMMON_URL, IMAGE_URL, REGISTER_URL, LOGIN
	}

	/**
	 * Uses apiBaseUrl unchanged as the request URL.
	 */
	public GalrebexHttpApi(Context context, String apiBaseUrl) {
		this.context = context;
		this.mApiBaseUrl = apiBaseUrl;
		client = new HttpClient();
		configureDao = new ConfigureDao();
	}
	
	public GalrebexHttpApi(Context context, String apiBaseUrl, UrlType urlType) {
		this.context = context;
		this.configureDao = new ConfigureDao();
		String tempUrl = null;
		
		if (urlType == UrlType.COMMON_URL) {
			// Falls back to SYSTEMADDR when the stored value is null, then appends the path, e.g.
			// "<systemAddr>/client/get_id/?...".
			String systemaddr = configureDao.fetchConfigure("systemAddr").getValues();
			if (systemaddr == null) {
				systemaddr = SYSTEMADDR;
			}

			tempUrl = systemaddr + apiBaseUrl;
		} else if (urlType == UrlType.REGISTER_URL) {
			
			// When no register entry exists, tempUrl stays null and so does the stored request
			// URL.
			Configure conf = configureDao.fetchConfigure("registerAddr");
			if (conf != null && !conf.equals("")) {
				String registerAddr = conf.getValues();
				tempUrl = registerAddr + apiBaseUrl;
			}
		} else if (urlType == UrlType.IMAGE_URL) {

			String imageaddr = configureDao.fetchConfigure("imageAddr").getValues();
			if (imageaddr == null) {
				imageaddr = GalrebexHttpApi.IMAGEADDR;
			}
			
			if (apiBaseUrl.startsWith("http://")) {
				tempUrl = apiBaseUrl;
			} else {
				tempUrl = imageaddr + "/" + apiBaseUrl;
			}
		} else if (urlType == UrlType.LOGIN) {
			tempUrl = apiBaseUrl;
		}
		// The final field is assigned exactly once, from whichever branch matched.
		this.mApiBaseUrl = tempUrl;
		client = new HttpClient();
	}
	
	public List<Configure> getProperty() {
		List<Configure> returnList = new ArrayList<Configure>();
		String result = null;
		try {
			result = client.get(mApiBaseUrl).asString();
		} catch (HttpException e) {
			e.printStackTrace();
		}
		
		if (result != null) {
			// Each line is split on "=", lines with fewer than two parts are skipped, and only the
			// first two parts are kept, so "k=a=b" stores value "a"; a failed request returns
			// null, while a body with no pairs returns an empty list.
			String[] resultList = result.split("\n");
			for (int i = 0; i < resultList.length; i++) {
				String[] configKey = resultList[i].split("=");
				if (configKey.length < 2) {
					continue;
				}
				Configure configure = new Configure();
				configure.setKey(configKey[0]);
				configure.setValues(configKey[1]);
				returnList.add(configure);
			}
			return returnList;
		}
		
		return null;
	}

	public InputStream getImageInputStream() throws IOException {
		Response result = null;
		try {
			result = client.get(mApiBaseUrl);
		} catch (HttpException e) {
			e.printStackTrace();
			throw new IOException(e);
		}
		return result.asStream();
	}
	
	public String getClientId() throws IOException {
		Response result = null;
		try {
			result = client.get(mApiBaseUrl);
		} catch (HttpException e) {
			e.printStackTrace();
			throw new IOException(e);
		}
		
		Properties properties = new Properties();
		// Properties.load reads key=value text from the response stream; a missing client_id
		// yields the empty string.
		properties.load(result.asStream());
		return properties.getProperty("client_id", "");
	}
	
	public List<AllStarTop> getAllStarTop(Context context) throws IOException, JSONException,ConnectionTimeoutException,ConnectionFailException {

		// Logs the request URL at error level on every call.
		Log.e(TAG, "All Star Top Url :" + mApiBaseUrl);
		JSONObject jsonRoot = null;
		try {
			jsonRoot = client.get(mApiBaseUrl).asJSONObject();
		} catch (HttpException e) {
			e.printStackTrace();
			throw new IOException(e);
		}
		return AllStarTopParser.parse(jsonRoot, context);
	}
	
	public StarTopHelp getStarTop(Context context) throws IOException, JSONException,ConnectionTimeoutException,ConnectionFailException {
		JSONObject jsonRoot = null;
		try {
			jsonRoot = client.get(mApiBaseUrl).asJSONObject();
		} catch (HttpException e) {
			e.printStackTrace();
			throw new IOException(e);
		}
		return StarTopParser.parse(jsonRoot);
	}
	
	public Map<String, String> postStarScore(Context context) throws IOException, JSONException,ConnectionTimeoutException,ConnectionFailException {
		JSONObject jsonRoot = null;
		try {
			jsonRoot = client.get(mApiBaseUrl).asJSONObject();
		} catch (HttpException e) {
			e.printStackTrace();
			throw new IOException(e);
		}
		return StarScoreParser.parse(jsonRoot);
	}
	
	/**
	 * Unlike its siblings, this lets HttpException propagate unchanged to the caller.
	 */
	public JoinTop joinStarTop(Context context) throws HttpException {
		Response result;
		try {
			result = client.get(mApiBaseUrl);
			JSONObject jsonRoot = result.asJSONObject();
			return JoinTopParser.parse(jsonRoot);
		} catch (HttpException e) {
			throw e;
		}
	}
	
	public JoinTop getjoinStarTop(Context context) throws IOException, JSONException, ConnectionTimeoutException, ConnectionFailException {
		JSONObject jsonRoot = null;
		try {
			jsonRoot = client.get(mApiBaseUrl).asJSONObject();
		} catch (HttpException e) {
			e.printStackTrace();
			throw new IOException(e);
		}
		// Same request as joinStarTop, but read with parse2 and with HttpException wrapped in
		// IOException.
		return JoinTopParser.parse2(jsonRoot);
	}

	public List<Vote> userGetcore(Context context ) throws JSONException, IOException {
		JSONObject jsonRoot = null;
		try {
			jsonRoot = client.get(mApiBaseUrl).asJSONObject();
		} catch (HttpException e) {
			e.printStackTrace();
			throw new IOException(e);
		}
		// userGetcore and userVeto parse identically with voteParse; they differ only in the URL
		// given at construction.
		return AllStarTopParser.voteParse(jsonRoot, context);
	}

	public List<Vote> userVeto(Context context ) throws JSONException, IOException {
		JSONObject jsonRoot = null;
		try {
			jsonRoot = client.get(mApiBaseUrl).asJSONObject();
		} catch (HttpException e) {
			e.printStackTrace();
			throw new IOException(e);
		}
		return AllStarTopParser.voteParse(jsonRoot, context);
	}
	
	/**
	 * Sends parms as a POST and forwards both paths to the parser along with the JSON reply.
	 */
	public HistoryMsg getCoupleMatch(Context context, List<BasicNameValuePair> parms, String path1, String path2) throws Exception {
		JSONObject jsonRoot = null;
		try {
			Response result = client.post(mApiBaseUrl, parms);
			jsonRoot = result.asJSONObject();
		} catch (HttpException e) {
			e.printStackTrace();
			throw e;
		}
		return CoupleMatchParser.parse(jsonRoot, path1, path2, context);
	}
	
	public HistoryMsg  getHistory(String filePath)throws IOException, JSONException, ConnectionTimeoutException, ConnectionFailException {
		// new URL throws MalformedURLException, an IOException, for a malformed address; a reply
		// that is not a JSON object makes the JSONObject constructor throw JSONException.
		URL serverURL = new URL(mApiBaseUrl);
		String result=client.createHttpURLConnectionPost(context, serverURL, filePath);
		JSONObject jsonobj = new JSONObject(result);
		return  StarInfoParser.parse(jsonobj, filePath, context);
	}
	
	public String postUserResgister(Context context, ArrayList<BasicNameValuePair> parmas) throws Exception {
		String id = null;
		try {
			Response response = client.post(mApiBaseUrl, parmas);
			JSONObject jsonRoot = response.asJSONObject();
			
			// An id is returned only when error_code is present and equals "0"; the "user" field
			// holds JSON text that is parsed again to read id, and a swallowed HttpException also
			// yields null.
			if (!jsonRoot.has("error_code")) {
				return id;
			}
			
			if (!jsonRoot.getString("error_code").equals("0")) {
				return id;
			}
			
			id = new JSONObject(jsonRoot.getString("user")).getString("id");
			
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return id;
	}
	
	public String postUserLogin(Context context, ArrayList<BasicNameValuePair> parmas) throws Exception {
		JSONObject jsonRoot = null;
		try {
			jsonRoot = client.post(mApiBaseUrl, parmas).asJSONObject();
		} catch (HttpException e) {
			e.printStackTrace();
			throw e;
		}
		// Returns the server's error_code text unchanged; interpreting it is left to callers.
		return jsonRoot.getString("error_code");
	}
	
	public String postUserUpdate(Context context, ArrayList<BasicNameValuePair> parmas) throws Exception {
		JSONObject jsonRoot = null;
		try {
			jsonRoot = client.post(mApiBaseUrl, parmas).asJSONObject();
		} catch (HttpException e) {
			e.printStackTrace();
			throw e;
		}
		return jsonRoot.getString("error_code");
	}
	
	/**
	 * Static, so each constructor replaces the single instance shared by all GalrebexHttpApi
	 * objects.
	 */
	private static ConfigureDao configureDao;
	private Context context = null;
	private HttpClient client;
	private final String mApiBaseUrl;
}
