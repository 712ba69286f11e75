/*
 * Thin wrapper that forwards message counting, listing, creation, status updates and deletion to
 * one message client. Updates and deletes have single-ID and ID-list overloads. Each method
 * returns the client's result unchanged, and because the client is registered as the last client,
 * getLastStatus reports its status.
 */
package com.belvivik.ws.proxy;

import android.content.Context;

import com.belvivik.enumeration.MessageStatus;
import com.belvivik.ws.client.common.MessageClient;
import com.belvivik.ws.criteria.MessageCriteria;
import com.belvivik.ws.data.MessageInfo;

import java.util.List;

public class MessageProxy extends ServiceProxy {

    /**
     * Created after the superclass constructor has stored the manager, so the client shares that
     * manager.
     */
    private MessageClient client = new MessageClient(getManager());

    public MessageProxy(Context context) {
        super(context);
        setLastClient(client);
    }

    public MessageProxy(ServiceProxyManager mgr) {
        super(mgr);
        setLastClient(client);
    }

    public Long count(MessageCriteria criteria) {
        return client.getCount(criteria);
    }

    public List<MessageInfo> list(MessageCriteria criteria) {
        return client.list(criteria);
    }

    public boolean create(MessageInfo messageInfo) {
        return client.create(messageInfo);
    }

    public boolean updateMessageStatus(List<String> id, MessageStatus status) {
        return client.updateMessageStatus(id, status);
    }

    public boolean updateMessageStatus(String id, MessageStatus status) {
        return client.updateMessageStatus(id, status);
    }

    public boolean delete(List<String> id) {
        return client.delete(id);
    }

    public boolean delete(String id) {
        return client.delete(id);
    }

}
