/*
 * Runs a sticky background service that, every half hour, sends two POST requests to a URL from
 * the app's manifest metadata and may show one status-bar reminder. At creation, offline reminder
 * settings (time windows and hour ranges mapped to messages) and an online reminder (one message
 * with a schedule and a show limit) are loaded from SharedPreferences. Server replies replace them
 * in dealResp, and the new settings are written back so they survive restarts. Each timer run
 * records whether the app is running and tries the online reminder first. It falls back to the
 * offline one only when the app is not running and nothing was shown.
 */
package com.ralnetra.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {
    public static final String TAG = NotificationService.class.getName();
    
    private Timer messageCheckTimer;
    
    /**
     * Epoch seconds of the last offline reminder shown. It is static, so every instance in the
     * process shares it, and initOfflineMsg reloads it from the "LAST_OFF_TIME" preference.
     */
    private static long lastOffTime = 0;
    /**
     * 3660 seconds is 61 minutes, the least gap between two offline reminders.
     */
    private static final long OFFLINE_INTERVAL = 3660;//离线消息提醒间隔(秒)
    
    /**
     * 1000*60*30 ms is 1,800,000 ms, the 30-minute period of ServerMessageCheckTask.
     */
    private static final int SERVER_TIME_INTERVAL = 1000*60*30;
    /**
     * Set at the start of each timer run and read by showOnLineNotice, so it reflects the latest
     * run rather than the current moment.
     */
    private boolean isRuning=false;
    
    /**
     * Static default for the notification title; onCreate replaces it with the "appName" metadata
     * value.
     */
    private static String title = "斗龙战士3神龙守护";
    private SharedPreferences prefs;
    /**
     * POST target from the "NoticeFetchURL" metadata; while it is null, checkServerMessage sends
     * nothing.
     */
    String noticeUrl;
    /**
     * Version of the loaded offline settings, sent with type 0 requests; dealResp reloads only
     * when a reply carries a different value.
     */
    int ver = 0; 
    /**
     * Used when no "OFFLineMsg" preference exists. Its ver is 0, its hour ranges run 0-6, 7-10,
     * 11-24, 25-48, 49-72 and 73 up, and its windows are 830-930 and 2000-2100 in HHMM form.
     */
    String defaultOfflineJson = "{\"type\":0,\"ver\":0,\"checkPoints\":[{\"t1\":830,\"t2\":930},{\"t1\":2000,\"t2\":2100}],\"msgList\":[{\"min\":0,\"max\":6,\"msg\":\"\u4e3b\u4eba\uff0c\u624d\u6ca1\u89c1\u591a\u4e45\uff0c\u5c31\u597d\u60f3\u4f60\u5566^_^\u3002\"},{\"min\":7,\"max\":10,\"msg\":\"\u866b\u5b50\u597d\u7316\u7357\uff0c\u7b49\u6211\u4e3b\u4eba\u4e0a\u6765\u6559\u8bad\u4f60\u4eec\uff0c\u54fc\uff01\"},{\"min\":11,\"max\":24,\"msg\":\"\u4e3b\u4eba\uff0c\u60a8\u7684\u4f53\u529b\u6ee1\u4e86\uff0c\u8d76\u7d27\u4e0a\u6765\u6253\u866b\u5427\u3002\"},{\"min\":25,\"max\":48,\"msg\":\"\u4e3b\u4eba\uff0c\u4e3b\u4eba\uff0c\u4f60\u5728\u5417\uff0c\u6211\u597d\u5bc2\u5bde\uff0c\u5feb\u6765\u966a\u966a\u4eba\u5bb6\u561b\u3002\"},{\"min\":49,\"max\":72,\"msg\":\"\u60a8\u90fd\u597d\u4e45\u6ca1\u6765\u770b\u4eba\u5bb6\u4e86\uff0c\u665a\u4e0a\u5bc2\u5bde\u7684\u65f6\u5019\u597d\u60f3\u597d\u60f3\u4f60\u3002\"},{\"min\":73,\"max\":99999,\"msg\":\"\u5730\u7403\u5373\u5c06\u88ab\u866b\u5b50\u5360\u9886\uff0c\u4e3b\u4eba\u4f60\u7684\u67aa\u67aa\u751f\u9508\u4e86\u5417\"}]}";
    /**
     * Each entry is a HashMap with Integer "t1" and "t2", an inclusive HHMM window such as 830 to
     * 930.
     */
    private ArrayList<Object> checkPoints=new ArrayList<Object>();
    /**
     * Each entry maps a "min" to "max" range of hours offline to its "msg" text.
     */
    private ArrayList<Object> msgList=new ArrayList<Object>();
    /**
     * Null when no online reminder is set up.
     */
    private OnLineMsg onLineMsg;
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "--------------------------------------------------- Start Command~");
        return START_STICKY;
    }


    /**
     * Any exception in the try block, such as a missing metadata key, skips the remaining steps
     * and leaves the lists empty and onLineMsg null. The timer still starts afterwards.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            prefs=getBaseContext().getSharedPreferences("noticeService", MODE_PRIVATE);
            PackageManager pm = getBaseContext().getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(getBaseContext()
                    .getPackageName(), PackageManager.GET_META_DATA);
            title=appInfo.metaData.get("appName").toString();
            noticeUrl=appInfo.metaData.get("NoticeFetchURL").toString();
            System.out.println(title);
            System.out.println(noticeUrl);
            
            // A stored server reply takes precedence over the built-in default.
            String offlineJson = prefs.getString("OFFLineMsg", defaultOfflineJson);
            JSONObject jobj = new JSONObject(offlineJson);
            initOfflineMsg(jobj);
            
            String onlineJson=prefs.getString("OnLineMsg", "");//如果在线检测消息，初始化在线检测消息
            if(!"".equals(onlineJson)){
                jobj=new JSONObject(onlineJson);
                initOnlineMsg(jobj);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        checkTimer();
        Log.d(TAG, "--------------------------------------------------- Create NotificationService~");

    }
    
    /**
     * 初始化在线消息提醒
     * @param json
     */
    private boolean initOnlineMsg(JSONObject json){
        // Callers use the return value to decide whether the reply must be saved.
        boolean changed=false;
        try{
            // A server reply without "id" clears the current online reminder; true, so dealResp
            // persists the clearing too.
            if(!json.has("id")){
                onLineMsg=null;
                changed=true;
            }else{
                int tid = json.getInt("id");
                // Only a new id replaces the message. Re-sending the same id keeps the in-memory
                // times and lastTime counters. Returns true only on replacement or clearing, so
                // dealResp persists only changes.
                if(onLineMsg==null||tid!=onLineMsg.id){
                    onLineMsg=new OnLineMsg();
                    onLineMsg.setValues(json);
                    changed=true;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return changed;
    }
    
    /**
     * 初始化离线消息提醒
     * @param jobj
     */
    private synchronized void initOfflineMsg(JSONObject jobj){
        // Shares the instance lock with showOffLineNotice, so a reload never interleaves with a
        // read of the two lists.
        try{
            // The lists are cleared first. A parse failure later leaves them partly filled and ver
            // unchanged, so the next reply with a different ver loads again.
            checkPoints.clear();
            JSONArray points = jobj.getJSONArray("checkPoints");
            for (int i = 0; i < points.length(); i++) {
                JSONObject t = (JSONObject) points.get(i);
                HashMap map=new HashMap();
                map.put("t1", t.getInt("t1"));
                map.put("t2", t.getInt("t2"));
                checkPoints.add(map);
                System.out.println(t.getInt("t1")+":"+t.getInt("t2"));
            }
            msgList.clear();
            JSONArray msgs = jobj.getJSONArray("msgList");
            for (int i = 0; i < msgs.length(); i++) {
                JSONObject t = (JSONObject) msgs.get(i);
                HashMap map=new HashMap();
                map.put("min", t.getInt("min"));
                map.put("max", t.getInt("max"));
                map.put("msg", t.getString("msg"));
                msgList.add(map);
                System.out.println(t.getInt("min")+":"+t.getInt("max"));
            }
            ver=jobj.getInt("ver");
            // Read here so the 61-minute gap between offline reminders carries over restarts.
            lastOffTime=prefs.getLong("LAST_OFF_TIME", 0);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The null check keeps a second call from starting another timer. The first run comes 10
     * seconds after creation, then one every SERVER_TIME_INTERVAL on the Timer's own thread.
     */
    private void checkTimer() {
        if (messageCheckTimer == null) {
            messageCheckTimer = new Timer();
            messageCheckTimer.schedule(new ServerMessageCheckTask(), 10000, SERVER_TIME_INTERVAL);
        }
    }
    
    /**
     * 服务端检测更新消息提醒内容
     */
    protected void checkServerMessage(int type){
        // Type 0 asks about offline settings and sends the current ver; any other type asks about
        // the online reminder and sends its id, or 0 when none exists. The post returns at once,
        // and the handler deals with the reply later.
        try{
            if(noticeUrl!=null){
                RequestParams params = new RequestParams();
                if(type==0){
                    params.put("type", "0");
                    params.put("ver", String.valueOf(ver));
                }else{
                    params.put("type", "1");
                    params.put("id", String.valueOf((onLineMsg==null?0:onLineMsg.id)));
                }
                AsyncHttpClient client = new AsyncHttpClient();
                AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String content) {
                        // A body that is empty or a single newline carries nothing to apply and is
                        // skipped.
                        if(!"".equals(content)&&!"\n".equals(content)){
                            dealResp(content);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        System.out.println("fail:" + error.toString());
                    }
                };
                client.post(noticeUrl, params, handler);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }    
    }
    /**
     * 服务端消息处理
     * @param content
     */
    private void dealResp(String content) {
        // Replies are routed by their "type" field; a missing or non-integer type throws, and the
        // reply is dropped. The raw reply text is stored, so onCreate later parses the same JSON.
        System.out.println("resp:"+content);
        try {
            JSONObject row = new JSONObject(content);
            int type = row.getInt("type");
            if(type==0){//offline
                // Any different ver, higher or lower, replaces the settings; a reply without "ver"
                // changes nothing.
                if (row.has("ver")&&row.getInt("ver") != ver) {//更新本地配置文件,并重新加载
                    initOfflineMsg(row);
                    prefs.edit().putString("OFFLineMsg", content).commit();
                } 
            }else if(type==1){//online
                if(initOnlineMsg(row)){
                    prefs.edit().putString("OnLineMsg", content).commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    class ServerMessageCheckTask extends TimerTask {


        @Override
        public void run() {
            Log.d(TAG, "--------------------------------------------------- Create ServerMessageCheckTask~");
            // Each run first records whether the app is running, then requests both kinds of
            // settings, then decides on a reminder.
            isRuning= LocaltoolUtils.checkAppIsRuning(getBaseContext(),getBaseContext().getPackageName());
            if(isRuning){
                // Written only while the app runs, so showOffLineNotice counts hours since the
                // last run that found it running.
                prefs.edit().putLong("LAST_ONLINE_TIME", System.currentTimeMillis()).commit();
            }
            // Both requests go out before the checks below, but their replies arrive
            // asynchronously, so usually only later runs see them.
            checkServerMessage(1);
            checkServerMessage(0);
            //显示相关通知 
            // An online reminder takes precedence. An offline one is considered only when none was
            // shown and the app is not running.
            if(!showOnLineNotice()){
                long curr = System.currentTimeMillis();            
                if(!isRuning){
                    //如果APP未在运行中，检测距离上次离线消息的显示时间是否大于一小时，如果没有达到时间间隔什么都不做，否则显示一条新消息
                    long n=curr/1000-lastOffTime;
                    if(n>OFFLINE_INTERVAL){
                        if(showOffLineNotice()){
                            // Updated only when a reminder was actually shown, so a run outside
                            // every window doesn't restart the wait.
                            lastOffTime=(curr/1000);
                            prefs.edit().putLong("LAST_OFF_TIME", lastOffTime).commit();
                        }
                    }
                }
            }
            
        }

    }


    /**
     * 显示离线消息提醒
     */
    protected synchronized boolean showOffLineNotice() {
        Calendar calendar = Calendar.getInstance();
        // Hour and minute as HHMM to compare with the t1/t2 windows; for example, 20:45 gives
        // 2045.
        int nowTime=calendar.get(Calendar.HOUR_OF_DAY)*100+calendar.get(Calendar.MINUTE);
        // With no recorded online time, the current time is stored, so the hours offline start at
        // 0.
        if(prefs.getLong("LAST_ONLINE_TIME", 0)==0){
            prefs.edit().putLong("LAST_ONLINE_TIME", System.currentTimeMillis()).commit();
        }
        long lastOnlineTime = prefs.getLong("LAST_ONLINE_TIME", 0);
        //计算距离上次在线时间
        int time = (int)((System.currentTimeMillis() - lastOnlineTime) / (60 * 1000 * 60));
        
        int chks = checkPoints.size();
        int mls = msgList.size();
        if(chks<=0||mls<=0){
            return false;//没有提醒时间点数据，无法显示
        }
        
        // Windows are tried in order, and within a matching window the first range holding the
        // hours wins. If a window matches but no range fits, the next window is tried.
        for (int i = 0; i < chks; i++) {
            HashMap map=(HashMap)checkPoints.get(i);
            int t1=(Integer)map.get("t1");
            int t2=(Integer)map.get("t2");
            if(nowTime>=t1&&nowTime<=t2){//达到可显示时间
                for (int j = 0; j < mls; j++) {
                    HashMap msgMap=(HashMap)msgList.get(j);
                    int max=(Integer)msgMap.get("max");
                    int min=(Integer)msgMap.get("min");
                    Log.i(TAG, "max:"+max);
                    Log.i(TAG, "min:"+min);
                    if(time>=min&&time<=max){//在指定离线时间段内
                        String msg=(String)msgMap.get("msg");
                        sendNotification(msg);
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * 显示在线消息提醒
     */
    protected boolean showOnLineNotice() {
        boolean shown=false;
        // A reminder that has used up its maxTime shows are never shown again, until a reply with
        // a new id replaces it.
        if(onLineMsg==null||onLineMsg.maxTime<=onLineMsg.times){
            return shown;//数据没有获取到或次数用光，直接返回
        }
        // startTime, endTime and lastTime are epoch seconds, and both bounds of the window are
        // inclusive.
        long now =System.currentTimeMillis()/1000;
        if(now>=onLineMsg.startTime&&now<=onLineMsg.endTime){//在时间范围内
            int n=(int)(now-onLineMsg.lastTime);
            // lastTime starts at 0, so the first show needs only the date window; later shows need
            // interval seconds since the last one. While the app runs, showInRunning must also be
            // true.
            if(n>=onLineMsg.interval&&(!isRuning||onLineMsg.showInRunning)){//在显示时间间隔内
                // points hold hours of the day, and an empty list allows any hour. For example,
                // points 8 and 20 allow 8:00-8:59 and 20:00-20:59.
                if(onLineMsg.points.size()>0){//计算是否在可显示时间
                    boolean atPoint=false;
                    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    for (int i = 0; i < onLineMsg.points.size(); i++) {
                        int p=onLineMsg.points.get(i);
                        if(hour==p){
                            atPoint=true;
                            break;
                        }
                    }
                    if(!atPoint){//不在可显示时间直接返回
                        return shown;
                    }
                }
                sendNotification(onLineMsg.msg);
                
                try{
                    onLineMsg.lastTime=now;
                    onLineMsg.times=onLineMsg.times+1;
                    // Saving the updated lastTime and times keeps the limits across restarts,
                    // because onCreate reads them back through setValues.
                    prefs.edit().putString("OnLineMsg", onLineMsg.toJson()).commit();
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                shown=true;
            }
        }
        return shown;
    }

    /**发送消息通知*/
    private void sendNotification(String message) {
        // If the package has no launch intent, nothing is shown.
        Intent launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        if(launchIntent!=null){
            Notification notification=new Notification(getBaseContext().getApplicationInfo().icon,   
                                                        message,  
                                                        System.currentTimeMillis());   
            
            // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP brings an
            // existing instance of the activity forward instead of stacking another.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK   
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);   
            
            // Request code 0 with FLAG_UPDATE_CURRENT makes every reminder reuse one PendingIntent
            // and update it.
            PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(),   
                                                    0, launchIntent,   
                                                    PendingIntent.FLAG_UPDATE_CURRENT);   
            
            notification.ledOffMS = 1000;
            notification.ledOnMS = 300;
            notification.ledARGB=0xffffff;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_SOUND; // 声音默认
            notification.setLatestEventInfo(getBaseContext(), title, message,  
                                            pendingIntent);   
            
            NotificationManager manager=(NotificationManager)getBaseContext()   
                    .getSystemService(Context.NOTIFICATION_SERVICE);   
            
            // Every reminder uses id 0, so a new one replaces the previous one in the status bar.
            manager.notify(0, notification);  
        }
    } 
    
    @Override
    public void onDestroy() {
        Log.d(TAG, "--------------------------------------------------- Create onDestroy~");
        // Stops further timer runs; a run already in progress still finishes.
        messageCheckTimer.cancel();
        stopSelf();
        super.onDestroy();
    }
    
    @Override
    public void unbindService(ServiceConnection conn) {
        Log.d(TAG, "--------------------------------------------------- Create unbindService~");
        super.unbindService(conn);
    }

    /**
     * 在线检测提醒
     *
     */
    class OnLineMsg{
        /**
         * points are hours of the day, interval is seconds between shows, times counts shows so
         * far against the maxTime limit, startTime and endTime bound the epoch-second window, and
         * lastTime is the epoch second of the last show.
         */
        private ArrayList<Integer> points=new ArrayList<Integer>();
        private int id;
        private String msg;
        private int interval;
        private int times;
        private int maxTime;
        private long startTime;
        private long endTime;
        private boolean showInRunning;
        private long lastTime;
        
        /**
         * A missing required key throws and leaves later fields at their defaults. "points" is
         * read last, and toJson omits it for an empty list, so a stored copy without hours throws
         * only after every other field is set. It then loads as a reminder allowed at any hour.
         */
        protected void setValues(JSONObject json){
            try{
                endTime=json.getLong("endTime");
                id=json.getInt("id");
                startTime=json.getLong("startTime");
                maxTime=json.getInt("maxTime");
                interval=json.getInt("interval");
                msg=json.getString("msg");
                showInRunning=json.getBoolean("showInRunning");
                if(json.has("lastTime")){
                lastTime=json.getLong("lastTime");
                }
                if(json.has("times")){
                    times=json.getInt("times");
                }
                String points=json.getString("points");
                if(!"".equals(points)){
                    // For example, "8,20" gives hours 8 and 20. A non-numeric part throws, and the
                    // hours parsed before it are kept.
                    String[] ps = points.split(",");
                    for (int i = 0; i < ps.length; i++) {
                        int p = Integer.valueOf(ps[i]);
                        this.points.add(p);
                    }
                }
                System.out.println("json:"+toJson());
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        /**
         * Writes the keys setValues reads, with points joined by commas, so a stored copy loads
         * back with its counters intact.
         */
        protected String toJson() throws JSONException{
            JSONObject json=new JSONObject();
            json.put("endTime", endTime);
            json.put("id", id);
            json.put("startTime", startTime);
            json.put("interval", interval);
            json.put("maxTime", maxTime);
            json.put("msg", msg);           
            json.put("showInRunning", showInRunning);           
            json.put("lastTime", lastTime);          
            json.put("times", times);         
            StringBuffer sb=new StringBuffer();
            if(points.size()>0){
                for (int i = 0; i < points.size(); i++) {
                    if(sb.length()>0){
                        sb.append(",");
                    }
                    sb.append(points.get(i));
                }
                json.put("points", sb.toString());  
            }
            return json.toString();
        }
    }
}
