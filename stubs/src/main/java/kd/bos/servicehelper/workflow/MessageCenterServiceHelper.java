// Stand-in for the host platform (stubs/): the message center. A sent message is kept as a record
// of the stand-in entity msg_message, one per receiver, so that a run can show it.
package kd.bos.servicehelper.workflow;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import standin.Meta;
import standin.Store;

public class MessageCenterServiceHelper {

    public static void batchSendMessages(List<MessageInfo> messages) {
        for (MessageInfo m : messages) {
            for (Long userId : m.getUserIds()) {
                DynamicObject msg = new DynamicObject(Meta.type("msg_message"));
                msg.set("title", m.getMessageTitle());
                msg.set("content", m.getMessageContent());
                msg.set("tag", m.getMessageTag());
                msg.set("receiver", userId);
                msg.set("sender", m.getSenderId());
                msg.set("entitynumber", m.getEntityNumber());
                msg.set("type", m.getType());
                msg.set("operation", m.getOperation());
                msg.set("bizdataid", m.getBizDataId());
                msg.set("billno", m.getNestBillno());
                msg.set("contenturl", m.getContentUrl());
                msg.set("notifytype", m.getNotifyType());
                msg.set("sendtime", new Date());
                Store.save(msg);
            }
        }
    }
}
