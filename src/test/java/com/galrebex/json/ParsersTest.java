/*
 * Tests that each JSON parser turns a face-service answer into stored rows or returned objects,
 * and that an error answer stores nothing. Every test rebuilds the answer text in the form the
 * stub service sends. Each parser call is followed by reads through the matching DAO, so the
 * parsers and the DAOs are checked together. Every test needs the configuration that setUp copies
 * into the app first.
 */
package com.galrebex.json;

import android.content.Context;

import com.galrebex.common.Common;
import com.galrebex.dao.AllstartopDao;
import com.galrebex.dao.HistoryDao;
import com.galrebex.dao.StarInfoDao;
import com.galrebex.dao.VoteDao;
import com.galrebex.data.AllStarTop;
import com.galrebex.data.History;
import com.galrebex.data.JoinTop;
import com.galrebex.data.StarInfo;
import com.galrebex.data.StarTopHelp;
import com.galrebex.data.Vote;
import com.galrebex.util.HistoryMsg;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.*;

/** The answers as stubs.face.FaceServiceStub sends them, into the app's database. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

	/**
	 * Only the opening of a success answer: each caller appends the result value and one extra '}'
	 * to close this outer object.
	 */
	private static final String OK = "{'is_error':false,'error_code':0,'error_msg':'','result':";
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The DAOs read the app's configuration, so the copy must succeed before any test runs.
		assertTrue(Common.copyConfig(context));
	}

	/**
	 * Every apostrophe becomes a double quote, so the text built here can never contain a real
	 * apostrophe.
	 */
	private static JSONObject json(String text) throws Exception {
		return new JSONObject(text.replace('\'', '"'));
	}

	/**
	 * Each derived field contains the id, so a test can check any field against a single id; for
	 * example, id 102 gives imgId "5102".
	 */
	private static String face(String id, String name, int sex, double similarity) {
		return "{'id':'" + id + "','name':'" + name + "','sex':" + sex + ",'imgAddr':'http://i/star/" + id
				+ ".png','imgId':'5" + id + "','similarity':" + similarity + ",'match_desc':'与" + name
				+ "相像','url':'http://s/star/info/" + id + ".html'}";
	}

	@Test
	public void starSearchStoresEveryFaceAndAHistoryOfTheBestOne() throws Exception {
		HistoryMsg m = StarInfoParser.parse(json(OK + "{'recordId':'1700','searchImg':'search/1700.jpg',"
				+ "'face_desc':'你和苏子墨有91%的相似度','faces':[" + face("101", "林雨桐", 0, 80.5) + ","
				+ face("102", "苏子墨", 1, 91.2) + "," + face("104", "陈默言", 1, 60.0) + "]}}"), "/sd/me.jpg", context);
		assertEquals(0, m.msg.code);

		StarInfoDao stars = new StarInfoDao(context);
		// The best match, 102, is second in the answer but must come back first: rows are ordered
		// by similarity, not by answer order.
		List<StarInfo> rows = stars.fetchStarInfos("1700");
		assertEquals(3, rows.size());
		StarInfo best = rows.get(0);
		assertEquals("102", best.getId());
		assertEquals("苏子墨", best.getName());
		assertEquals(1, best.getSex());
		assertEquals(91.2, best.getSimilarity(), 1e-9);
		assertEquals("http://i/star/102.png", best.getImgAddr());
		assertEquals("5102", best.getImgId());
		assertEquals("与苏子墨相像", best.getMatchDesc());
		assertEquals("http://s/star/info/102.html", best.getUrl());
		// No ranking has been joined yet, so the row holds -1 and 0.
		assertEquals(-1, best.getRanking_id());
		assertEquals(0, best.getJointop_index());
		// The second argument narrows the rows to one; the expected count of 1 comes from the
		// three rows stored under 1700.
		assertEquals(1, stars.fetchStarInfos("1700", 0).size());

		History h = new HistoryDao(context).fetchHistory("1700");
		// Type 1 marks a star search; a couple match is stored with type 2.
		assertEquals(1, h.getItype());
		assertEquals("search/1700.jpg", h.getSearchImg());
		assertEquals("/sd/me.jpg", h.getLeftpath());
		// The history pairs the user's own file with the image of the best star.
		assertEquals("http://i/star/102.png", h.getRightpath());
		assertEquals(91.2, h.getSimilarity(), 1e-9);
		assertEquals("你和苏子墨有91%的相似度", h.getMatchDesc());
		assertNotNull(h.getCreatetime());

		m = StarInfoParser.parse(json("{'is_error':true,'error_code':2,'error_msg':'照片格式不正确'}"), "/sd/x.jpg", context);
		assertEquals(2, m.msg.code);
		assertEquals("照片格式不正确", m.msg.msg);
		assertNull(m.history);
		// The history count is still 1, so a failed answer adds no history row.
		assertEquals(1, new HistoryDao(context).fetchHistorys().size());
	}

	@Test
	public void coupleMatchStoresAHistoryOfBothPictures() throws Exception {
		HistoryMsg m = CoupleMatchParser.parse(json(OK + "{'recordId':'1800','faces':[{'similarity':87,"
				+ "'match_desc':'越看越有夫妻相'}]}}"), "/sd/he.jpg", "/sd/she.jpg", context);
		assertEquals(0, m.msg.code);
		History h = new HistoryDao(context).fetchHistory("1800");
		assertEquals(2, h.getItype());
		assertEquals("/sd/he.jpg", h.getLeftpath());
		assertEquals("/sd/she.jpg", h.getRightpath());
		assertEquals(87, h.getSimilarity(), 1e-9);
		assertEquals("越看越有夫妻相", h.getMatchDesc());

		m = CoupleMatchParser.parse(json("{'is_error':true,'error_code':1,'error_msg':'需要两张照片'}"), "a", "b", context);
		assertEquals(1, m.msg.code);
		assertEquals("需要两张照片", m.msg.msg);
		assertNull(m.history);
		assertEquals(1, new HistoryDao(context).fetchHistorys().size());
	}

	@Test
	public void starRankingIsStoredOncePerStarWithTwoDigitNumbers() throws Exception {
		// Only the first star's number varies between the two calls; the closing "]}" ends the
		// list and the outer object opened by OK.
		String top = "{'id':'101','name':'林雨桐','imgAddr':'star/101/5101.png','number':%d},"
				+ "{'id':'102','name':'苏子墨','imgAddr':'star/102/5102.png','number':12}]}";
		AllStarTopParser.parse(json(OK + "[" + String.format(top, 7)), context);
		// Parsing the same ranking twice still leaves two rows, so a star's row is replaced, not
		// added again.
		assertEquals(2, AllStarTopParser.parse(json(OK + "[" + String.format(top, 8)), context).size());

		AllstartopDao dao = new AllstartopDao(context);
		assertEquals(2, dao.fetchAllStarTops().size());
		AllStarTop first = dao.fetchAllStarTop("林雨桐");
		assertEquals("101", first.getAllstartid());
		assertEquals("star/101/5101.png", first.getImage());
		// A number below 10 is stored padded to two digits, so 8 becomes "08", while 12 stays
		// "12".
		assertEquals("08", first.getNumber());
		assertEquals("12", dao.fetchAllStarTop("苏子墨").getNumber());

		assertTrue(AllStarTopParser.parse(json("{'is_error':true,'error_code':3,'error_msg':'x'}"), context).isEmpty());
	}

	@Test
	public void votesAreStoredOncePerVoteAndUpdated() throws Exception {
		String votes = "[{'vote_id':'1','vote_name':'增加更多明星','vote_count':%d,'comment':'每月更新',"
				+ "'icon_address':'http://i/vote/icon/1.png'},{'vote_id':'2','vote_name':'夜间模式',"
				+ "'vote_count':0,'comment':'护眼','icon_address':'http://i/vote/icon/2.png'}]}";
		AllStarTopParser.voteParse(json(OK + String.format(votes, 3)), context);
		assertEquals(2, AllStarTopParser.voteParse(json(OK + String.format(votes, 4)), context).size());

		VoteDao dao = new VoteDao(context);
		assertEquals(2, dao.fetchVotes().size());
		Vote v = dao.fetchVote("增加更多明星");
		assertEquals("1", v.getVoteid());
		// The second parse, with count 4, replaced the count of 3 from the first parse.
		assertEquals("4", v.getVotecount());
		assertEquals("每月更新", v.getVotedetail());
		assertEquals("http://i/vote/icon/1.png", v.getVoteimage());

		assertTrue(AllStarTopParser.voteParse(json("{'is_error':true,'error_code':7,'error_msg':'x'}"), context).isEmpty());
	}

	@Test
	public void rankingAnswersGiveTheirFieldsOrNothingOnError() throws Exception {
		JoinTop join = JoinTopParser.parse(json(OK + "{'ranking_id':5,'top':2,'amount':3}}"));
		assertEquals(5, join.ranking_id);
		assertEquals(2, join.top);
		assertEquals(3, join.amount);
		assertNull(JoinTopParser.parse(json("{'is_error':true,'error_code':5,'error_msg':'x'}")));

		// parse2 reads the status fields, and avg_score stays a string.
		JoinTop status = JoinTopParser.parse2(json(OK + "{'amount':3,'top':2,'score_count':4,'avg_score':'4.5'}}"));
		assertEquals(4, status.score_count);
		assertEquals("4.5", status.avg_score);

		// The map holds text, so the count 4 comes back as "4".
		assertEquals("4", StarScoreParser.parse(json(OK + "{'count':4,'avg_score':4.5}}")).get("count"));
		assertTrue(StarScoreParser.parse(json("{'is_error':true,'error_code':6,'error_msg':'x'}")).isEmpty());

		StarTopHelp help = StarTopParser.parse(json(OK + "{'url':'http://s/star/music/101.html','users':[{'rankingId':'5',"
				+ "'userName':'小明','searchImg':'search/1.jpg','starImg':'http://i/star/101.png','top':1,"
				+ "'similarity':88.5,'score':4.5,'count':2}]}}"));
		assertEquals("http://s/star/music/101.html", help.imusicUrl);
		assertEquals("小明", help.starTopList.get(0).userName);
		assertEquals(4.5, help.starTopList.get(0).score, 1e-9);
		assertNull(StarTopParser.parse(json("{'is_error':true,'error_code':3,'error_msg':'x'}")));
	}
}
