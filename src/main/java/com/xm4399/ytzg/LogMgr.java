/*
 * Keeps timestamped messages in memory behind one shared instance and renders them as a single
 * text block.
 */
package com.xm4399.ytzg;

import java.util.Date;
import java.util.Vector;

public class LogMgr {

    static private LogMgr inst;
    static public LogMgr getInst()
    {
        if(inst==null)
            inst=new LogMgr();
        return inst;
    }

    public Vector<LogItem> logs=new Vector<LogItem>();

    public void addLog(String log){
        logs.add(new LogItem(log));
    }
    /**
     * Each entry becomes its capture time from Date.toString(), a space, the message and a
     * newline; an empty log gives an empty string.
     */
    public String getLogText(){
        String text="";
        int count= logs.size();
        LogItem logItem=null;
        for(int i=0;i<count;i++)
        {
            logItem= logs.get(i);

            text+=new Date(logItem.time).toString()+
                    " "+logItem.info+"\n";
        }
        return text;
    }

    private class LogItem
    {
        public String info;
        public Long time;
        public LogItem(String info)
        {
            this.time=System.currentTimeMillis();
            this.info=info;
        }
    }


}
