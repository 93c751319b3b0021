/*
 * Runs keyword searches on one background HandlerThread shared by all instances and delivers
 * results back on the thread that owns this handler. startQuery posts a message whose what is the
 * token and whose arg1 is EVENT_ARG_QUERY. WorkerHandler picks search strategies from the token's
 * bits, merges their results, sorts them, trims them to SEARCH_RESULT_LIMIT_COUNT and sends the
 * same WorkerArgs back. handleMessage here then passes the result to onQueryComplete for
 * subclasses to use. cancelOperation drops pending messages for a token and clears
 * mContinueSearch, so a running search skips its remaining strategies.
 */
package com.renlelia.qixin.search;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.service.aidl.ICoreService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Helper class for creating asynchronous content queries.
 */
public class UniversalSearcher extends Handler {
    
	private static final String TAG = UniversalSearcher.class.getSimpleName();
    /** 依据共用组织信息查询 */
    public static final int TOKEN_PICKMEMBER_ORG = 3;
    /** 依据共用组织信息查询,需要排除自己 */
    public static final int TOKEN_PICKMEMBER_CONF = 256 + 128 + TOKEN_PICKMEMBER_ORG;
    /** 依据群聊信息查询 */
    public static final int TOKEN_PICKMEMBER_ROOM = 256 + 128 + 1;
    /** 本地通讯录查询 */
    public static final int TOKEN_LOCAL_CONTACT_QUERY = 2;
    /** 转发消息使用 */
    public static final int TOKEN_FORWARD_QUERY = 0x01 | 0x04 | 0x08;
    /** 消息查询使用 */
    public static final int TOKEN_MESSAGE_QUERY = 0x10 | 0x20;
    /** 电话盘查询 */
    public static final int TOKEN_DIALPAD_QUERY = 0x01 | 0x02 | 0x40 | 0x80 | 0x100;
    /** 全部查询 */
    public static final int TOKEN_ALL_QUERY = 0x01 | 0x02 | 0x04 | 0x08 | 0x10 | 0x20 | 0x80 | 0x100;
    /** 联系人搜索 */
    public static final int TOKEN_CONTACT_QUERY = 0x01 | 0x02 | 0x04 | 0x08 | 0x80 | 0x100;
    /** 指定组织查询 */
    public static final int TOKEN_CERTAIN_ORGANIZATION_QUERY = 0x10000;
    
    /**
     * Each BIT_ value switches on one strategy in search, and the tokens are ORs of these bits.
     * For example, TOKEN_PICKMEMBER_CONF = 256+128+3 = 0x183 selects vcard, local contact,
     * contact-ext and position. TOKEN_CERTAIN_ORGANIZATION_QUERY is compared by equality and takes
     * a separate path.
     */
    public static final int BIT_LOCAL_CONTACT = 0x02;
    public static final int BIT_PUBLIC_ACCOUNT = 0x04;
    public static final int BIT_CHATROOM = 0x08;
    public static final int BIT_HISTORY_MESSAGE = 0x10;
    public static final int BIT_FILE_MESSAGE = 0x20;
    public static final int BIT_VCARD = 0x01;
    public static final int BIT_T9KEY = 0x40;
    public static final int BIT_CONTACTEXT = 0x80;
    public static final int BIT_POSITION = 0x100;

    /**
     * Put in arg1 both ways; both handleMessage methods act only on messages that carry it.
     */
    private static final int EVENT_ARG_QUERY = 1;
    private Handler mWorkerThreadHandler;
    /**
     * The core service is held weakly and only checked for presence before the local contact
     * search.
     */
    private WeakReference<ICoreService> mWeakCoreService;
    /**
     * If the resolver has been collected by the time the worker runs, the query ends without a
     * reply.
     */
    private WeakReference<ContentResolver> mWeakResolver;
    
    /**
     * cancelOperation clears this on the caller's thread and the worker reads it between
     * strategies. Each new query message sets it true again, so a cancel followed by a new
     * startQuery still runs the new query.
     */
    private volatile boolean mContinueSearch = true;
    /**
     * Written by the three-argument startQuery and read on the worker when the message is handled;
     * it is never cleared, so later certain-organization queries reuse the last tId.
     */
    private String mTId = null;
    
    private Context mContext;
    
    /**
     * Static, so every instance posts to the same worker thread and queries run one at a time in
     * posting order.
     */
    private static Looper sLooper = null;

    /**
     * One object makes the round trip: the caller fills handler and cookie (the keywords), and the
     * worker sets result to the upshot list.
     */
    protected static final class WorkerArgs {
        public Handler handler;
        // 输入参数
        public Object cookie;
        // 输出数据
        public Object result;
    }

    protected class WorkerHandler extends Handler {
        
        
        /**
         * Sorts ascending by matchValue, so the closest matches come first; two not-found scores
         * compare as equal.
         */
        private Comparator<SearchUpshot> mUpshotsComparator = new Comparator<SearchUpshot>() {
            @Override
            public int compare(SearchUpshot lhs, SearchUpshot rhs) {
                float dValue = lhs.getMatchValue() - rhs.getMatchValue();
                if(dValue > 0) {
                    return 1;
                }else if(dValue < 0) {
                    return -1;
                }else {
                    return 0;
                }
            }
        };
        
        private Comparator<SearchUpshot> mUpshotsComparatorByTimeStamp = new Comparator<SearchUpshot>() {
            @Override
            public int compare(SearchUpshot lhs, SearchUpshot rhs) {
                // Entries without a timestamp sort after all others. The negation puts the
                // newest first.
                if(lhs.getTimeStamp() == null || rhs.getTimeStamp() == null) {
                    if(lhs.getTimeStamp() == rhs.getTimeStamp()) {
                        return 0;
                    }
                    return lhs.getTimeStamp() == null ? 1 : -1;
                }
                return -lhs.getTimeStamp().compareTo(rhs.getTimeStamp());
            }
        };
        
        public WorkerHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the worker thread. It replies for every event, but when the resolver is gone it
         * returns before replying, so onQueryComplete is never called for that query.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            WorkerArgs args = (WorkerArgs) msg.obj;

            int token = msg.what;
            int event = msg.arg1;
            switch(event) {
                case EVENT_ARG_QUERY:
                    String keywords = (String)args.cookie;
                    // Reset per query so the log line below shows only this query's scoring time.
                    SearchMatcher.matchTimeMs = 0;
                    List<SearchUpshot> upshots = new ArrayList<SearchUpshot>();

                    mContinueSearch = true;
                    ContentResolver resolver = mWeakResolver.get();
                    if (resolver == null){
                        return;
                    }
                    if(token == TOKEN_CERTAIN_ORGANIZATION_QUERY) {
                        searchCertainOrg(mContext, resolver, keywords, upshots, mTId);
                    }else {
                        search(token, resolver, keywords, upshots);
                    }
                    args.result = upshots;
                    Log.d(TAG, "Similay spend:"+SearchMatcher.matchTimeMs);
                    break;
                default:
                    break;
            }
            // The reply keeps the token as what, so the caller's handleMessage can tell queries
            // apart.
            Message reply = args.handler.obtainMessage(token);
            reply.obj = args;
            reply.arg1 = event;

            reply.sendToTarget();
        }
        
        
        
        /**
         * Strategies run in a fixed order, each only when its bit is set and the search has not
         * been cancelled. Their results are merged into one list before sorting, so the order of
         * the strategies does not affect the final ranking.
         */
        private void search(int token, ContentResolver resolver, String keywords, List<SearchUpshot> upshots) {
            if(!TextUtils.isEmpty(keywords)) {
                List<SearchUpshot> result=new ArrayList<SearchUpshot>();
                long startTime = System.currentTimeMillis();
                List<SearchUpshot> tmp;
                if(mContinueSearch && ((token & BIT_VCARD) != 0)) {
                    ISearchStrategy strategy = new OrgnizationSearch(mContext, resolver, token);
                    tmp = strategy.find(keywords);
                    if(tmp != null) {
                        result.addAll(tmp);
                    }
                }
                
                if(mContinueSearch && ((token & BIT_LOCAL_CONTACT) != 0)) {
                    // The service is only checked here; LocalContactSearch gets the context,
                    // resolver and token, not the service.
                    ICoreService coreService = mWeakCoreService.get();
                    if(coreService != null) {
                        ISearchStrategy strategy = new LocalContactSearch(mContext, resolver, token);
                        tmp = strategy.find(keywords);
                        if(tmp != null) {
                            result.addAll(tmp);
                        }
                    }
                }
                
                if(mContinueSearch && ((token & BIT_PUBLIC_ACCOUNT) != 0)) {
                    ISearchStrategy strategy = new PublicAccountSearch(mContext, resolver);
                    tmp = strategy.find(keywords);
                    if(tmp != null) {
                        result.addAll(tmp);
                    }
                }
                
                if(mContinueSearch && ((token & BIT_CHATROOM) != 0)) {
                    ISearchStrategy strategy = new ChatRoomSearch(resolver);
                    tmp = strategy.find(keywords);
                    if(tmp != null) {
                        result.addAll(tmp);
                    }
                }
                
                if(mContinueSearch && ((token & BIT_HISTORY_MESSAGE) != 0)) {
                    ISearchStrategy strategy = new HistoryMsgSearch(resolver, mContext);
                    tmp = strategy.find(keywords);
                    if(tmp != null) {
                        result.addAll(tmp);
                    }
                }
                
                if(mContinueSearch && ((token & BIT_FILE_MESSAGE) != 0)) {
                    ISearchStrategy strategy = new FileMsgSearch(resolver, mContext);
                    tmp = strategy.find(keywords);
                    if(tmp != null) {
                        result.addAll(tmp);
                    }
                }
                if(mContinueSearch && ((token & BIT_CONTACTEXT) != 0)) {
                    ISearchStrategy strategy = new ContactExtSearch(mContext, resolver);
                    tmp = strategy.find(keywords);
                    if(tmp != null) {
                        result.addAll(tmp);
                    }
                }
                if(mContinueSearch && ((token & BIT_POSITION) != 0)) {
                    ISearchStrategy strategy = new PositionSearch(mContext, resolver);
                    tmp = strategy.find(keywords);
                    if(tmp != null) {
                        result.addAll(tmp);
                    }
                }

                // A cancel at any point before this leaves upshots empty, even if some strategies
                // already produced results.
                if(mContinueSearch && !result.isEmpty()) {
                    // 消息查询按时间排序，其余按相关程度排序
                	if(token == TOKEN_MESSAGE_QUERY)
                		Collections.sort(result, mUpshotsComparatorByTimeStamp);
                	else
                		Collections.sort(result, mUpshotsComparator);

                    // For example, with a limit of 20 and 35 merged results, only sorted indices 0
                    // to 19 are copied.
                    if(result.size() > JeApplication.SEARCH_RESULT_LIMIT_COUNT) {
                        // 只取最相关的结果
                        upshots.addAll(result.subList(0, JeApplication.SEARCH_RESULT_LIMIT_COUNT));
					}else {
                        upshots.addAll(result);
                    }
                }
                Log.d(TAG, "upshots size: " +(upshots!=null?upshots.size():0)+ ", Query expand time :" + (System.currentTimeMillis() - startTime) + " ms");
            }
        }
        
        /**
         * Runs its three strategies, all scoped to tId, without checking mContinueSearch, and
         * always sorts by relevance.
         */
        private void searchCertainOrg(Context context, ContentResolver resolver, String keyWords,
                List<SearchUpshot> upshots, String tId) {
            if(!TextUtils.isEmpty(keyWords)) {
                long startTime = System.currentTimeMillis();
                ISearchStrategy strategy = new CertainOrgnizationSearch(context, tId);
                List<SearchUpshot> result=new ArrayList<SearchUpshot>();
                
                List<SearchUpshot> tmpResult = strategy.find(keyWords);
                if(tmpResult != null) {
                    result.addAll(tmpResult);
                }

                ISearchStrategy tempStrategy = new ContactExtSearch(mContext, resolver, tId);
                tmpResult = tempStrategy.find(keyWords);
                if(tmpResult != null) {
                    result.addAll(tmpResult);
                }
                
                tempStrategy = new PositionSearch(mContext, resolver, tId);
                tmpResult = tempStrategy.find(keyWords);
                if(tmpResult != null) {
                    result.addAll(tmpResult);
                }

                if(!result.isEmpty()) {
                    // 按相关程度排序
                    Collections.sort(result, mUpshotsComparator);
                    if(result.size() > JeApplication.SEARCH_RESULT_LIMIT_COUNT) {
                        // 只取最相关的结果
                        upshots.addAll(result.subList(0, JeApplication.SEARCH_RESULT_LIMIT_COUNT));
                    }else {
                        upshots.addAll(result);
                    }
                }
                Log.d(TAG, "upshots size: " +(upshots!=null?upshots.size():0)+ ", Query expand time :" + (System.currentTimeMillis() - startTime) + " ms");
            }
        }
    }
    
    /**
     * Create a new asynchronous query handle.
     * @param context The context.
     * @param resolver The resolver.
     * @param coreService The coreService.
     */
    public UniversalSearcher(Context context, ContentResolver resolver, ICoreService coreService) {
        // Both are held weakly, so a pending query does not keep the resolver or the service
        // alive.
        mWeakResolver = new WeakReference<ContentResolver>(resolver);
        mWeakCoreService = new WeakReference<ICoreService>(coreService);
        
        // The application context is kept instead of the passed one, so a searcher created from an
        // Activity does not hold that Activity.
        mContext = context.getApplicationContext();

        // Creation is serialized on a class-wide lock, so concurrent constructors start only one
        // worker thread.
        synchronized(AsyncQueryHandler.class) {
            if(sLooper == null) {
                HandlerThread thread = new HandlerThread("AsyncQueryWorker");
                thread.start();

                sLooper = thread.getLooper();
            }
        }

        // Goes through the overridable factory, so a subclass can supply its own worker Handler.
        mWorkerThreadHandler = createHandler(sLooper);
    }

    /**
     * Creates the Handler and can be overridden to supply a different
     * concrete Handler implementation.
     *
     * @param looper The looper.
     * @return A new WorkerHandler instance.
     */
    protected Handler createHandler(Looper looper) {
        return new WorkerHandler(looper);
    }

    /**
     * Called when a query started with startQuery has completed.
     * Override this method to receive the result.
     *
     * @param token The token to identify the query, passed in from
     *        startQuery
     * @param cookie The cookie passed in from startQuery
     * @param result The query result
     */
    protected void onQueryComplete(int token, Object cookie, Object result) {
    }
    
    /**
     * Cancels a pending or running operation. Operations should always be
     * cancelled so that they do not leak Activities or Views.
     *
     * @param token The token representing the operation.
     */
    public final void cancelOperation(int token) {
        // removeMessages only drops queued messages with this what, but clearing the flag stops
        // whichever search is currently running, whatever its token. A reply already posted back
        // to this handler is still delivered.
        mWorkerThreadHandler.removeMessages(token);
        mContinueSearch = false;
    }
    
    // construct the EVENT_ARG_QUERY arguments
    public void startQuery(int token, String keywords) {
        // Use the token as what so cancelOperations works properly
        Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_QUERY;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.cookie = keywords;
        msg.obj = args;

        mWorkerThreadHandler.sendMessage(msg);
    }
    
    /**
     * tId goes into a shared field rather than into the message, so a second call with another tId
     * before the worker reaches this message changes what this query uses.
     */
    public void startQuery(int token, String keywords, String tId) {
    	mTId = tId;
        // Use the token as what so cancelOperations works properly
        Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_QUERY;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.cookie = keywords;
        msg.obj = args;

        mWorkerThreadHandler.sendMessage(msg);
    }
    
    /**
     * Handles the reply from the worker thread and passes the
     * query result to onQueryComplete.
     *
     * @param msg The message from the looper.
     */
    @Override
    public void handleMessage(Message msg) {
        // Runs on the thread that owns this handler, once the worker's reply arrives.
        WorkerArgs args = (WorkerArgs) msg.obj;

        int token = msg.what;
        int event = msg.arg1;

        switch(event) {
            case EVENT_ARG_QUERY:
                onQueryComplete(token, args.cookie, args.result);
                break;
        }
    }
}
