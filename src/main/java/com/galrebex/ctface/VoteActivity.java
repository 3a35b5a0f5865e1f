/*
 * Shows a list of vote options, lets the user tick some and add a remark, and submits them to the
 * server. On create it draws the votes cached by VoteDao, then starts VoteTask to fetch the list
 * for period 1; the refresh button repeats that fetch. On submit the ticked ids are joined with
 * "$" and sent by ScoreTask together with the remark. Both tasks report through showResult or
 * showJoinvote, which post SHOW_STAR_INFO with a list, or NET_ERROR on null, to the handler, where
 * the list and submit button are redrawn.
 */
package com.galrebex.ctface;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrebex.adapter.VoteAdapter;
import com.galrebex.api.GalrebexHttpApi;
import com.galrebex.dao.VoteDao;
import com.galrebex.data.Vote;
import com.galrebex.util.ToastUtil;
import com.galrebex.view.ListviewUtility;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 
 * <p>
 * Title:投票界面
 * </p>
 *
 */
@SuppressLint("HandlerLeak")
public class VoteActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private final static boolean DEBUG = false;

    private static final String TAG = VoteActivity.class.getSimpleName();

    private ProgressBar progressBar = null;

    private Button subMit = null;

    private EditText comnetext = null;

    /**
     * Message codes for the handler: NET_ERROR carries no object, while SHOW_STAR_INFO carries the
     * List<Vote> to draw.
     */
    private static final int NET_ERROR = 10000;

    private static final int SHOW_STAR_INFO = 10003;

    /**
     * Static, so the ticked ids are shared by every instance of the activity; onItemClick adds and
     * removes ids, and submit replaces the set with the adapter's checked items.
     */
    private static Set<Integer> votoItem = new HashSet<Integer>();

    /**
     * Static: it is filled from VoteDao in onCreate and overwritten by each successful VoteTask,
     * and its size decides which progress indicator VoteTask shows.
     */
    private static List<Vote> voteList = null;

    private static ListView voteListview = null;

    private VoteDao votedao;

    private ProgressBar circleProgressBar;

    private Button refresh_button;

    /**
     * Created on the main thread, so handleMessage runs there and can touch views.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // A failed load or vote leaves submit disabled until a later SHOW_STAR_INFO enables it
            // again.
            case NET_ERROR:
                // 投票提交按钮状态
                subMit.setEnabled(false);
                subMit.setBackgroundResource(R.drawable.btn_submitenenabled);
                ToastUtil.showToast(getApplicationContext(), R.string.net_error);
                break;
            case SHOW_STAR_INFO:
                // 投票提交按钮状态
                subMit.setEnabled(true);
                voteListview.setVisibility(View.VISIBLE);
                // A new adapter is built for each list, and the ListView is then resized to the
                // total height of its rows.
                @SuppressWarnings("unchecked")
                VoteAdapter voteAdapter = new VoteAdapter(VoteActivity.this,
                        (List<Vote>) msg.obj);
                voteListview.setAdapter(voteAdapter);
                ListviewUtility.setListViewHeightBasedOnChildren(voteListview);
                break;
            default:
                break;
            }
        }
    };

    Button.OnClickListener submitClickListener = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ids are joined in the set's iteration order, not the order they were ticked; for the
            // set {3, 7} the buffer becomes "3$7", and a single id has no separator.
            StringBuffer buffer = new StringBuffer();
            // 获取投票项
            votoItem = VoteAdapter.getCheackItem();
            if (votoItem.size() >= 1) {
                Iterator<Integer> itr = votoItem.iterator();
                while (itr.hasNext()) {
                    buffer.append(String.valueOf(itr.next()));
                    if (itr.hasNext()) {
                        buffer.append("$");
                    }
                }
                // 清空投票的选择项
                votoItem.clear();
                // The joined ids and the trimmed remark become params[0] and params[1] of
                // ScoreTask.doInBackground.
                new ScoreTask(VoteActivity.this).execute(buffer.toString(), comnetext.getText().toString()
                        .trim());
            } else {
                // With nothing ticked, only this toast is shown and no request is sent.
                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.toast_beforevote),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vote_activity);
        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.title_name)).setText(R.string.vote_title);

        circleProgressBar = (ProgressBar) findViewById(R.id.circleProgressBar);
        progressBar = (ProgressBar) findViewById(R.id.starupload_progressbar);
        refresh_button = (Button) findViewById(R.id.refresh_button);
        comnetext = (EditText) findViewById(R.id.vote_comnent);
        voteListview = (ListView) findViewById(R.id.jionvote_listview);
        voteListview.setOnItemClickListener(this);
        subMit = (Button) findViewById(R.id.vote_submit);
        subMit.setOnClickListener(submitClickListener);

        votedao = new VoteDao(this);
        voteList = votedao.fetchVotes();
        // Cached votes are drawn at once, before the network fetch finishes.
        handler.sendMessage(Message.obtain(handler, SHOW_STAR_INFO, voteList));

        // Runs after voteList is set, because VoteTask.onPreExecute reads its size.
        new VoteTask(this).execute();

        refresh_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button stays hidden and the spinner shown until VoteTask.onPostExecute swaps
                // them back.
                refresh_button.setVisibility(View.GONE);
                circleProgressBar.setVisibility(View.VISIBLE);
                new VoteTask(VoteActivity.this).execute();

            }
        });

    }

    /**
     * Result of VoteTask; null means the fetch threw.
     */
    private void showResult(List<Vote> result) {
        if (result != null

        ) {
            handler.sendMessage(Message.obtain(handler, SHOW_STAR_INFO, result));
        } else {
            handler.sendMessage(Message.obtain(handler, NET_ERROR));
        }
    }

    /**
     * Result of ScoreTask: the server's returned list redraws the view, and the remark box is
     * reset to a single space rather than to empty text.
     */
    private void showJoinvote(List<Vote> result) {
        if (result != null) {
            handler.sendMessage(Message.obtain(handler, SHOW_STAR_INFO, result));
            // 清空投票意见内容
            comnetext.setText(" ");
            Toast.makeText(VoteActivity.this, getString(R.string.vote_toastStr),
                    Toast.LENGTH_SHORT).show();
        } else {
            handler.sendMessage(Message.obtain(handler, NET_ERROR));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
            long id) {
        // Toggles the row's checkbox and mirrors it in votoItem; the vote id is parsed as an
        // integer, so a non-numeric id throws NumberFormatException.
        Vote vote = (Vote) adapterView.getItemAtPosition(position);
        CheckBox check = (CheckBox) view.findViewById(R.id.vote_listcheckbox);
        if (check.isChecked()) {
            check.setChecked(false);
            votoItem.remove(Integer.parseInt(vote.getVoteid()));

        } else {
            check.setChecked(true);
            votoItem.add(Integer.parseInt(vote.getVoteid()));
        }
    }

    // 投票
    class ScoreTask extends AsyncTask<String, String, List<Vote>> {

        private ProgressDialog progressDialog;

        private VoteActivity activity;

        private List<Vote> list;

        ScoreTask(VoteActivity activity) {
            this.activity = activity;
        }

        protected void onPreExecute() {
            // The dialog is indeterminate and cannot be cancelled, so it blocks the screen until
            // onPostExecute dismisses it.
            progressDialog = ProgressDialog
                    .show(activity, "", activity.getText(R.string.vote_proDialog),
                            true, false);
        }

        @Override
        public List<Vote> doInBackground(String... params) {
            try {
                // The stage is fixed at 1 and the comment is URL-encoded as UTF-8. For ids "3$7" and
                // comment "good" the path is /vote/send_vote/?vote_id=3$7&period_num=1&suggestion=good.
                String path = String.format("/vote/send_vote/?vote_id=%1$s&period_num=%2$s&suggestion=%3$s", params[0], 1,  URLEncoder.encode(params[1], "UTF-8"));
                GalrebexHttpApi galrebexHttpApi = new GalrebexHttpApi(activity, path, GalrebexHttpApi.UrlType.COMMON_URL);
                this.list = galrebexHttpApi.userVeto(activity);
            } catch (Exception e) {
                return null;
            }
            return this.list;
        }

        @Override
        protected void onPostExecute(List<Vote> result) {
            // The dialog is dismissed before the result is handed on, whether or not the vote
            // succeeded.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            activity.showJoinvote(result);
        }
    }

    class VoteTask extends AsyncTask<Void, Void, List<Vote>> {

        VoteActivity activity;

        VoteTask(VoteActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            // With cached votes the circular spinner is shown and the bar is hidden; with none the
            // bar is shown. Submit is disabled for the whole fetch.
            if (voteList.size() > 0) {
                // 隐藏ProgressBar
                activity.progressBar.setVisibility(View.GONE);
                // 显示circleProgressar
                circleProgressBar.setVisibility(View.VISIBLE);
            } else {
                // 根据本地数据显示ProgressBar
                activity.progressBar.setVisibility(View.VISIBLE);
                circleProgressBar.setVisibility(View.GONE);
            }
            subMit.setEnabled(false);
        }

        @Override
        protected void onPostExecute(List<Vote> result) {
            // 隐藏ProgressBar和circleProgressar
            activity.progressBar.setVisibility(View.GONE);
            circleProgressBar.setVisibility(View.GONE);
            // 显示刷新按钮
            refresh_button.setVisibility(View.VISIBLE);
            // Called after the indicators are reset, so the refresh button is back even when the
            // fetch failed.
            showResult(result);

        }

        @Override
        protected List<Vote> doInBackground(Void... params) {

            String path = String.format("/vote/get_vote/?period_num=%1$s", "1");//period_num=1
            GalrebexHttpApi galrebexHttpApi = new GalrebexHttpApi(activity, path, GalrebexHttpApi.UrlType.COMMON_URL);
            try {
                // Overwrites the static voteList so the next run of onPreExecute sees the fresh
                // count; on an exception voteList keeps its old value and null is returned.
                voteList = galrebexHttpApi.userGetcore(activity);
            } catch (Exception e) {
                return null;
            }
            return voteList;
        }
    }

}
