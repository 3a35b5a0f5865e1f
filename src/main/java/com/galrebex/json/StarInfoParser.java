/*
 * Parses a star look-alike response: each face in result.faces becomes a StarInfo stored through
 * StarInfoDao. A History of type 1 that sums up the search is then stored through HistoryDao. The
 * History takes its similarity and right-hand image from the first StarInfo that fetchStarInfos
 * returns for the record id, so all inserts must happen before that lookup. The result carries an
 * ErrorMsg built from error_code and error_msg, plus the History, which is null when the gate
 * fails.
 */
package com.galrebex.json;

import android.content.Context;

import com.galrebex.dao.HistoryDao;
import com.galrebex.dao.StarInfoDao;
import com.galrebex.data.History;
import com.galrebex.data.StarInfo;
import com.galrebex.util.ErrorMsg;
import com.galrebex.util.HistoryMsg;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StarInfoParser {
	public static final String TAG = StarInfoParser.class.getSimpleName();
	//	保存所需要的json域数据
	public static final int JOINOP_INDEX = 0;//默认第一个明星为明星TOP5数据
	public static final int RANK_ID = -1;//默认像传上来没有，所以默认-1

	/*明星詳細情報保存 */
	
	public static HistoryMsg parse(JSONObject root, String savePath, Context context) throws JSONException{
			// 明星array对象节点
			JSONArray dataArray = null;
			// 解析recorId
			String recordId = null;
			String searchImg = null;
			String faceDesc = null;
			// 解析内容时保存所需要保存数据
			JSONObject faceJSONObject = null;
			StarInfo starInfo = null;
			History history = null;
			// 获取错误code
			int errorCode = 0;
			// 信息提示域判断
			boolean status = true;
			StarInfoDao starInfoDao = null;

			// 错误判断
			if (root.has("is_error")) {
				// status starts true, so a missing is_error means nothing is parsed or stored.
				status = root.getBoolean("is_error");
			}
			// 错误判断
			if (root.has("error_code")) {
				errorCode = root.getInt("error_code");
			}
			// 解析明细节点信息
			if (!status && errorCode == 0) {
				if (root.has("result")) {
					JSONObject dataJSONObject = root.getJSONObject("result");
					recordId = dataJSONObject.getString("recordId");
					searchImg = dataJSONObject.getString("searchImg");
					faceDesc = dataJSONObject.getString("face_desc");
					dataArray = dataJSONObject.getJSONArray("faces");
				}
			}
			// 保存明星 解析封装数据
			if(dataArray != null){
				for(int i =0;i<dataArray.length();i++){
					faceJSONObject = dataArray.getJSONObject(i);
					starInfo = new StarInfo();
					starInfo.setId(faceJSONObject.getString("id"));
					starInfo.setImgAddr(faceJSONObject.getString("imgAddr"));
					starInfo.setImgId(faceJSONObject.getString("imgId"));
					// Every star gets the same fixed index 0 and ranking id -1.
					starInfo.setJointop_index(JOINOP_INDEX);
					starInfo.setMatchDesc(faceJSONObject.getString("match_desc"));
					starInfo.setName(faceJSONObject.getString("name"));
					starInfo.setRanking_id(RANK_ID);
					starInfo.setRecordId(recordId);
					starInfo.setSex(faceJSONObject.getInt("sex"));
					starInfo.setSimilarity(faceJSONObject.getDouble("similarity"));
					starInfo.setUrl(faceJSONObject.getString("url"));
					// A new DAO is created for each face; the last one is reused below for the
					// lookup.
					starInfoDao = new StarInfoDao(context);
					starInfoDao.insertStarInfo(starInfo);
				}
				
				// 整理保存匹配结果对象
				starInfo = starInfoDao.fetchStarInfos(recordId).get(0);
				Double similarity = starInfo.similarity;
				
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
				String createTime = df.format(new Date());
				history = new History();
				history.setRecordId(recordId);
				history.setSearchImg(searchImg);
				history.setLeftpath(savePath);
				history.setRightpath(starInfo.imgAddr);
				history.setSimilarity(similarity);
				history.setItype(1);
				history.setCreatetime(createTime);
				// The History description comes from face_desc on the result node, not from any
				// star's match_desc.
				history.setMatchDesc(faceDesc);
				
				HistoryDao dao = new HistoryDao(context);
				dao.insertHistory(history);
				
			}
			
			// 获取错误提示信息
			String msg = null;
			if (root.has("error_msg")) {
				msg = root.getString("error_msg");
			}
			
			ErrorMsg errorMsg = new ErrorMsg(errorCode, msg);
			
			return new HistoryMsg(errorMsg, history);
	} 
}
