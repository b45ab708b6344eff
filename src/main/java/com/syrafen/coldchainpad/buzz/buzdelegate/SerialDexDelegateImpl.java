/*
 * Drives a fixed sequence of commands over a serial connection and uploads the collected device
 * values to a server. The UI starts a run through manualResult, which submits WorkTask to a
 * single-thread pool. Incoming frames reach parse, which only pushes CommonData into a blocking
 * deque that the worker polls after each send. The worker walks a queue of syn, uart, cfset,
 * monitor and info commands, resending each until its reply matches or its retries run out, and
 * merges reply maps into datasMap. It pauses once at monitor until the UI sends passive_continue,
 * and reports every outcome through the UI, status and net callbacks using slot pos.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.util.Pair;

import com.bugull.okserial.SerialConnectionManager;
import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.QueuedBean;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.PassiveParser;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.PassiveSender;
import com.syrafen.coldchainpad.model.po.CheckList;
import com.syrafen.coldchainpad.model.po.DtuResult;

import java.lang.reflect.Type;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SerialDexDelegateImpl extends AbsSerialDexDelegate {

    /**
     * Values for the upload: seeded from params by resetDatasMap, then overwritten by reply fields
     * on the worker thread.
     */
    private final HashMap<String, String> datasMap = new HashMap<>();
    /**
     * Handle to the submitted WorkTask; manualResult and close cancel it with interruption, which
     * is how the worker's loop stops early.
     */
    private Future future;
    /**
     * With a single thread, a newly submitted WorkTask cannot run alongside an earlier one; it
     * queues behind it.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    private final Gson gson = new Gson();

    /**
     * The worker holds this lock while it waits at the first monitor reply, and manualResult takes
     * it to wake the worker on passive_continue. A notifyAll sent before the worker waits is lost,
     * so the continue must follow passiveShow(2).
     */
    private final Object ackLock = new Object();//等待界面继续操作的锁

    /**
     * 任务队列
     */
    private final LinkedBlockingQueue<QueuedBean> taskQueue = new LinkedBlockingQueue<>();

    /**
     * 数据队列
     */
    private final LinkedBlockingDeque<CommonData> serialDataQueue = new LinkedBlockingDeque<>();

    /**
     * Fixed index into senders and managers, and the slot number passed to every callback;
     * manualResult's own pos parameter shadows it.
     */
    private final int pos = 3;

    public IParser provideParser() {
        return new PassiveParser();
    }

    /**
     * WorkTask and manualResult cast senders[pos] to PassiveSender, so a sender of any other type
     * at that index would throw ClassCastException.
     */
    public ISendable provideSender() {
        return new PassiveSender();
    }

    @Override
    public void init(HashMap<String, String> params) {
        Logger.d("intelligenttooling init");
        super.init(params);
        Logger.d(params);
    }

    /**
     * 通过接口回调显示消息
     */
    public void showUi(String msg, int statusCode) {
        // The message and status code travel as the inner pair, with an empty string as the second
        // outer element, always to slot pos.
        if (uiValueCallback != null)
            uiValueCallback.delieveUiValue(new Pair<>(new Pair<>(msg, statusCode), ""), pos);
    }

    /**
     * 比较两个集合是否具有相同的元素。
     *
     * @param list1 第一个集合。
     * @param list2 第二个集合。
     * @return 如果两个集合具有相同的元素，则返回true；否则，返回false。
     */
    public static boolean areListsConsistent(ArrayList<String> list1, ArrayList<String> list2) {
        // Each element must occur as often in both lists. Either list being null throws.
        if (list1.size() != list2.size()) {
            // Sizes must match first. Together with matching counts for each element of list1,
            // this also rules out extra elements in list2, since those counts then add up to
            // list2's full size.
            return false;
        }

        // 比较两个集合的元素是否一致
        for (String element : list1) {
            // Example: ["a","a","b"] against ["a","b","b"] has equal sizes, but "a" occurs 2 times
            // versus 1, so the result is false. Order is ignored, so ["b","a"] matches ["a","b"].
            if (Collections.frequency(list1, element) != Collections.frequency(list2, element)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 解析数据
     */
    protected void parse(SerialData serialData, int pos, SerialConnectionManager manager, ISendable sender) {
        // Frames of other types are dropped; the other arguments are not used here.
        if (serialData instanceof CommonData) {
            try {
                // put on an unbounded deque does not block, so the reader hands the frame over at
                // once; the worker later takes the newest one with pollLast.
                serialDataQueue.put((CommonData) serialData);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 界面操作回调
     */
    public void manualResult(Pair<String, String> value, final Integer pos) {
        // Restarts a run. Any running worker is cancelled with interruption, and this call sleeps
        // 100 ms between checks until that future reports done, then submits a new WorkTask.
        if ("passive_start".equals(value.first)) {
            if (future != null && !future.isDone()) {
                future.cancel(true);
            }
            while (future != null && !future.isDone()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            future = pool.submit(new WorkTask());
        }

        if ("passive_continue".equals(value.first)) {
            synchronized (ackLock) {
                // Wakes the worker parked at the first monitor reply; with no waiter the notify
                // has no effect.
                ackLock.notifyAll();
            }
        }

        if ("uart".equals(value.first)) {
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();
            // value.second must be a JSON object of string pairs. The map goes to the sender
            // indexed by the caller's pos, not by the field.
            HashMap<String, String> data = gson.fromJson(value.second, type);
            PassiveSender passiveSender = (PassiveSender) senders[pos];
            passiveSender.initUartData(data);
        }
        if ("checkPoint".equals(value.first)) {
            Type type = new TypeToken<ArrayList<String>>() {
            }.getType();
            // A JSON string array of expected check points; cfset replies are later compared
            // against the sender's check points with areListsConsistent.
            ArrayList<String> data = gson.fromJson(value.second, type);
            Logger.d(data);
            PassiveSender passiveSender = (PassiveSender) senders[pos];
            passiveSender.initCheckPointData(data);
        }
    }

    private void parseDataAndDelieveUiValue(HashMap<String, String> parseResult, int pos) {
        for (Map.Entry<String, String> entry : parseResult.entrySet()) {
            // params acts as a key-to-label table: a key with a label is shown as label:value,
            // otherwise as key:value, both with status 1.
            if (params.get(entry.getKey()) != null) {
                if (uiValueCallback != null)
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<>(params.get(entry.getKey()) + ":" + entry.getValue(), 1), ""), pos);
            } else {
                if (uiValueCallback != null)
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<>(entry.getKey() + ":" + entry.getValue(), 1), ""), pos);
            }
        }
        // The merge happens after display. Existing keys, including those seeded from params, are
        // overwritten by the reply values.
        datasMap.putAll(parseResult);
    }

    /**
     * 通知界面切换主动模式的显示状态
     */
    public void passiveShow(int isShow, int pos) {
        // isShow is sent as a string. The worker uses 0 when a run starts, 2 while waiting for
        // passive_continue and 1 when it ends; open also sends 1.
        HashMap<String, String> data = new HashMap<>();
        data.put("isShow", String.valueOf(isShow));
        netCallback.net("passive", data, pos, null);
    }

    public void resetDatasMap() {
        // Starting each run from params alone keeps values from an earlier run out of the next
        // upload.
        datasMap.clear();
        datasMap.putAll(params);
    }

    public class WorkTask implements Runnable {

        @Override
        public void run() {
            PassiveSender passiveSender;
            SerialConnectionManager manager;
            // Normal completion and each failure path throw InterruptedException, whose handler
            // restores the interrupt flag and so ends this loop. Any other Throwable is only
            // printed, and the loop starts the whole command sequence again.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    passiveSender = (PassiveSender) senders[pos];
                    passiveSender.resetMsgId();
                    manager = managers[pos];
                    //初始化数据,重置数据
                    resetDatasMap();
                    passiveShow(0, pos);
                    if (statusCallback != null)
                        statusCallback.start(pos);
                    // Cleared so that leftovers from an interrupted run cannot be processed.
                    taskQueue.clear();
                    // The order here is the order of execution, since the loop removes the head
                    // only after its reply is accepted.
                    taskQueue.put(new QueuedBean("syn", 20, 300));
                    taskQueue.put(new QueuedBean("uart", 5, 300));
                    taskQueue.put(new QueuedBean("cfset", 5, 300));
                    taskQueue.put(new QueuedBean("monitor", 20, 300, 1000));
                    taskQueue.put(new QueuedBean("info", 16, 300, 1000));
                    while (!taskQueue.isEmpty()) {
                        QueuedBean currentTaskBean = taskQueue.peek();
                        // The count is checked before sending, so a bean that starts with n
                        // retries gets n sends. Timeouts, mismatched replies and NC, NF or
                        // connecting answers each use one up.
                        if (currentTaskBean != null && currentTaskBean.getRetryCount() <= 0) {
                            showUi("重试多次均失败,请检查装置和连线", 2);
                            passiveShow(1, pos);
                            if (statusCallback != null)
                                statusCallback.end(false, pos);
                            throw new InterruptedException();
                        }
                        // A nonzero delay sleeps before every attempt of this command, not just
                        // the first.
                        if (currentTaskBean != null && currentTaskBean.getDelay() != 0) {
                            Thread.sleep(currentTaskBean.getDelay());
                        }
                        showUi("发送指令:" + currentTaskBean.getCmd(), 2);
                        String cmdInfo = passiveSender.getCmdInfo(currentTaskBean.getCmd());
                        if (cmdInfo != null) {
                            showUi("指令信息:" + cmdInfo, 2);
                        }
                        manager.send(passiveSender.getCmdInstance(currentTaskBean.getCmd()));
                        // Decremented right after the send, so after the first send of a bean that
                        // began at 20 it reads 19.
                        currentTaskBean.setRetryCount(currentTaskBean.getRetryCount() - 1);
                        //等待串口返回数据
                        CommonData serialData;
                        try {
                            // pollLast takes the newest frame and waits at most the bean's
                            // timeout; older frames are discarded by the clear calls after each
                            // attempt.
                            serialData = serialDataQueue.pollLast(currentTaskBean.getTimeout(), TimeUnit.MILLISECONDS);
                            if (serialData == null)
                                throw new Exception("serialData null");
                            Logger.d(new String(serialData.getRawData()));
                        } catch (InterruptedException e) {
                            // A cancelled worker stops here instead of resending.
                            throw e;
                        } catch (Exception e) {
                            //串口超时
                            e.printStackTrace();
                            // On timeout the same head command is sent again on the next
                            // iteration.
                            serialDataQueue.clear();
                            continue;
                        }
                        Logger.d("serialCmd:" + serialData.getCmd() + ",,,currentCmd:" + currentTaskBean.getCmd());
                        // An ack reply completes syn, rather than a reply named syn, and its reply
                        // carries no data to merge.
                        if ("ack".equals(serialData.getCmd()) && "syn".equals(currentTaskBean.getCmd())) {
                            showUi("串口通信正常", 1);
                            taskQueue.take();
                            continue;
                        }
                        //首次收到monitor返回时,等待界面继续操作
                        if ("monitor".equals(serialData.getCmd()) && "monitor".equals(currentTaskBean.getCmd()) && currentTaskBean.getRetryCount() == 19) {
                            synchronized (ackLock) {
                                passiveShow(2, pos);
                                // Blocks the worker until passive_continue; cancelling the future
                                // interrupts this wait and ends the run.
                                ackLock.wait();
                            }
                        }
                        if (serialData.getCmd() != null && serialData.getCmd().equals(currentTaskBean.getCmd())) {
                            // NC and NF replies keep the command at the head, so it is sent again
                            // after the deque is cleared.
                            if (serialData.getParams() instanceof String) {
                                //设备未连接
                                if ("NC".equals(serialData.getParams())) {
                                    showUi("设备未连接,尝试重新发送指令", 2);
                                    serialDataQueue.clear();
                                    continue;
                                }
                                //设备未完成指令
                                if ("NF".equals(serialData.getParams())) {
                                    showUi("设备未完成指令,尝试重新发送指令", 2);
                                    serialDataQueue.clear();
                                    continue;
                                }
                            }
                            //处理检测点列表,检测cfset
                            if ("cfset".equals(serialData.getCmd())) {
                                try {
                                    // A params value that is not a list makes the cast throw. The
                                    // generic catch below turns that into the same failed end as a
                                    // mismatch.
                                    boolean isEqual = areListsConsistent((ArrayList<String>) serialData.getParams(), passiveSender.getCheckPoints());
                                    if (!isEqual) {
                                        showUi("cfset检测点列表存在错误,返回:" + gson.toJson(serialData.getParams()), 1);
                                        passiveShow(1, pos);
                                        if (statusCallback != null)
                                            statusCallback.end(false, pos);
                                        throw new InterruptedException();
                                    } else {
                                        showUi("cfset检测点列表一致:" + gson.toJson(passiveSender.getCheckPoints()), 1);
                                    }
                                } catch (InterruptedException e) {
                                    // Rethrown so the deliberate failure above is not reported a
                                    // second time as a check error.
                                    throw e;
                                } catch (Exception e) {
                                    showUi("cfset检测点检测报错,错误信息:" + e.getMessage(), 1);
                                    passiveShow(1, pos);
                                    if (statusCallback != null)
                                        statusCallback.end(false, pos);
                                    throw new InterruptedException();
                                }
                            }
                            //连接中时重新发送info指令
                            if ("info".equals(serialData.getCmd()) && serialData.getParams() instanceof HashMap) {
                                HashMap<String, String> resultHash = (HashMap<String, String>) serialData.getParams();
                                if (resultHash.containsKey("Socket")) {
                                    if ("connecting".equals(resultHash.get("Socket"))) {
                                        showUi("Socket正在连接中,尝试重新发送指令", 2);
                                        serialDataQueue.clear();
                                        continue;
                                    }
                                }
                                if (resultHash.containsKey("Com_Port")) {
                                    if ("connecting".equals(resultHash.get("Com_Port"))) {
                                        showUi("Com_Port正在连接中，尝试重新发送指令", 2);
                                        // Raises this bean's delay, so every later info attempt
                                        // waits 3000 ms before sending.
                                        currentTaskBean.setDelay(3000);
                                        serialDataQueue.clear();
                                        continue;
                                    }
                                }
                            }
                            // Only map replies are shown and merged; a cfset list, or a string
                            // reply other than NC or NF, still completes the command.
                            if (serialData.getParams() instanceof HashMap) {
                                parseDataAndDelieveUiValue((HashMap<String, String>) serialData.getParams(), pos);
                            }
                            //存在Gsm_Imei字段,则使用Gsm_Imei字段值替换MAC
                            if (datasMap.get("Gsm_Imei") != null)
                                datasMap.put("MAC", datasMap.get("Gsm_Imei"));
                            //存在Mcu_Ver字段,则使用Mcu_Ver字段值替换VERSION
                            if (datasMap.get("Mcu_Ver") != null)
                                datasMap.put("VERSION", datasMap.get("Mcu_Ver"));
                            // The head is removed only here and at the syn ack, after a matching
                            // reply has been fully handled.
                            taskQueue.take();
                            serialDataQueue.clear();
                            continue;
                        }
                        // A reply for a different command is thrown away and the head command is
                        // sent again, using up one retry.
                        serialDataQueue.clear();
                    }
                    //所有队列任务完成
                    showUi("开始上报服务器", 2);
                    // datasMap is sent as it stands after all commands, with the MAC and VERSION
                    // overrides applied.
                    netCallback.net("dtuResultUp2", datasMap, pos, new ISerialDexNetListener() {
                        public void netSuccess(Object o, Integer pos) {
                            DtuResult dtuResult = (DtuResult) o;
                            if (dtuResult.getResult()) {
                                showUi("上报成功", 1);
                                if (statusCallback != null)
                                    statusCallback.end(true, pos);
                            } else {
                                // On rejection, the names of the failed check list entries are
                                // joined with two spaces and shown.
                                StringBuilder s = new StringBuilder();
                                for (CheckList appCheckList : dtuResult.getCheckList()) {
                                    if (!appCheckList.getCheckResult()) {
                                        s.append(appCheckList.getName()).append("  ");
                                    }
                                }
                                showUi("上报失败", 1);
                                showUi("失败原因:" + s.toString(), 1);
                                if (statusCallback != null)
                                    statusCallback.end(false, pos);
                            }
                            passiveShow(1, pos);
                        }

                        public void netError(Throwable throwable, Integer pos) {
                            // An unknown host is reported as a network failure; other errors show
                            // their message.
                            if (throwable instanceof UnknownHostException) {
                                showUi("上报失败,网络连接故障", 2);
                            } else {
                                showUi("上报失败 " + throwable.getMessage(), 2);
                            }
                            if (statusCallback != null)
                                statusCallback.end(false, pos);
                            passiveShow(1, pos);
                        }
                    });
                    // Ends the worker once the upload call returns; the listener reports the
                    // upload result, not this line.
                    throw new InterruptedException();
                } catch (InterruptedException e) {
                    // Restoring the flag is what makes the while condition false.
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } //while end
        } //run end
    } //workertask end

    @Override
    public void close() {
        // super.close runs first; then any running worker is cancelled and waited for the same way
        // as in manualResult.
        super.close();
        if (future != null && !future.isDone()) {
            future.cancel(true);
        }
        while (future != null && !future.isDone()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Cleared so that a later passive_start does not act on a finished run.
        future = null;
    }

    @Override
    public void open() {
        super.open();
        // Puts the UI in the same passive state that a finished run leaves.
        passiveShow(1, pos);
    }
}
