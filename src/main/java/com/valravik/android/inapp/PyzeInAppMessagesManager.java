package com.valravik.android.inapp;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.valravik.android.PyzeMetrics;
import com.valravik.android.inapp.dto.Message;
import com.valravik.android.inapp.dto.MetadataList;
import com.valravik.android.inapp.dto.ReadMessageList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The PyzeInAppMessagesManager class is the core class for Pyze in-app messaging operations. This class is used to
 * retrieve the list of messages for a user, retrieve the list of metadata for a user, and download messages from servers.
 */
public class PyzeInAppMessagesManager {
    private static PyzeInAppMessagesManager instance;
    /**
     * Mirror of the last list loaded from or written to the "allmsgs" file; lookups by mid read
     * only this, so it is empty until a load task has run.
     */
    private static List<Message> sMessageList = new ArrayList<Message>();
    /**
     * Maximum number of stored messages once read messages are trimmed; unread ones are never
     * removed, so the list can stay larger.
     */
    private static final int sCachedMessageCount = 20;

    private PyzeInAppMessagesManager() {
    }


    /**
     * The PyzeInAppMessagesManager is a singleton class that returns the same instance always. If the method is called for the first time, a new instance is created and returned.
     *
     * @return the singleton instance of this class.
     */
    public static PyzeInAppMessagesManager getInstance() {
        if (instance == null) {
            instance = new PyzeInAppMessagesManager();
        }
        return instance;
    }

    /**
     * Listener used to notify the developer when the task to get the unread message count for a user is complete.
     */
    public interface GetMessageCountListener {
        /**
         * Notifies the developer when the task of downloading the unread message count is complete.
         *
         * @param count the number of unread messages for a user
         */
        public void onUnreadMessageCountDownloaded(int count);
    }

    /**
     * Listener used to notify the developer when the task to get message metadata is complete.
     */
    public interface GetMetadataListener {
        /**
         * Notifies the developer when the task of downloading message metadata is complete.
         *
         * @param metadataList The metadata of the stored messages.
         */
        public void onMetadataReceived(MetadataList metadataList);
    }

    /**
     * Listener used to notify the developer when a message is looked up for a user.
     */
    public interface GetMessageListener {
        /**
         * Notifies the developer when a message is looked up for a user.
         *
         * @param message The cached message, or null if no message with the given mid is cached.
         */
        public void onMessageDownloaded(Message message);
    }

    /**
     * Fetches the number of unread messages for a user from the server. The method is called asynchronously
     * using the GetMessageCountListener callback.
     *
     * @param paid The Pyze App Instance Id used for grouping.
     * @param paid2 The second, independent Pyze App Instance Id.
     * @param listener A listener to be called with the number of unread messages for a user.
     */
    public void getUnreadMessageCount(Context ctx, String pak, String paid,
                                      String paid2, GetMessageCountListener listener) {
        new UnreadMessageCountTask(ctx, pak, paid, paid2, listener).execute();
    }

    /**
     * Fetches message metadata for the unread messages of a user from the server. The method is called asynchronously
     * using the GetMetadataListener callback. All metadata will have isRead = false. After the developer
     * receives the metadata, the developer has to call getMessageWithMid to retrieve a message.
     *
     * @param paid The Pyze App Instance Id used for grouping.
     * @param paid2 The second, independent Pyze App Instance Id.
     * @param listener A listener to be called with the list of message metadata objects for the unread messages.
     *
     * @see com.valravik.android.inapp.PyzeInAppMessagesManager#getMessageWithMid(Context, String, GetMessageListener)
     */
    public void getUnreadMessageMetadata(Context ctx, String pak, String paid,
                                         String paid2, GetMetadataListener listener) {
        new UnreadMessageMetadataTask(ctx, pak, paid, paid2, listener).execute();
    }

    /**
     * Fetches message metadata for all messages of the user from the server. The method is called asynchronously
     * using the GetMetadataListener callback. After the developer receives the metadata, the developer has to call
     * getMessageWithMid to retrieve a message.
     *
     * @param paid The Pyze App Instance Id used for grouping.
     * @param paid2 The second, independent Pyze App Instance Id.
     * @param listener A listener to be called with the list of metadata objects for all messages.
     *
     * @see com.valravik.android.inapp.PyzeInAppMessagesManager#getMessageWithMid(Context, String, GetMessageListener)
     */
    public void getAllMessageMetadata(Context ctx, String pak, String paid,
                                      String paid2, GetMetadataListener listener) {
        new AllMessageMetadataTask(ctx, pak, paid, paid2, listener).execute();
    }

    /**
     * Fetches metadata of the read messages for the user from a local storage. The method is called asynchronously
     * using the GetMetadataListener callback.
     *
     * @param listener A listener to be called with the list of metadata for the messages.
     */
    public void getReadMessageMetadata(Context ctx, final GetMetadataListener listener) {
        // A null argument makes the task only load and trim the stored list without adding
        // messages.
        new SaveAndTrimMessagesTask(PyzeMetrics.getInAppStoragePath(ctx, "allmsgs"), new ReadMessageListCallback() {
            @Override
            public void onReadMessageListLoaded(ReadMessageList messageList) {
                MetadataList metadataList = new MetadataList();
                if (messageList != null) {
                    for (Message message : messageList) {
                        if (message.metadata.isRead) {
                            metadataList.add(message.metadata);
                        }
                    }
                }
                listener.onMetadataReceived(metadataList);
            }
        }).execute((ReadMessageList) null);
    }

    /**
     * Looks up a message in the locally cached message list. If the message is found and not yet read, it is
     * marked as read in local storage. The listener is called right away with the message, or with null if none is found.
     *
     * @param messageMid The mid as stored in the metadata object corresponding to the message. The mid can be received by calling getAllMessageMetadata or getUnreadMessageMetadata.
     * @param listener   A listener to be called with the message.
     *
     * @see com.valravik.android.inapp.PyzeInAppMessagesManager#getAllMessageMetadata(Context, String, String, String, com.valravik.android.inapp.PyzeInAppMessagesManager.GetMetadataListener)
     * @see com.valravik.android.inapp.PyzeInAppMessagesManager#getUnreadMessageMetadata(Context, String, String, String, com.valravik.android.inapp.PyzeInAppMessagesManager.GetMetadataListener)
     */
    public void getMessageWithMid(Context ctx, String messageMid, GetMessageListener listener) {
        Message message = null;
        for (Message m : sMessageList) {
            // TextUtils.equals treats two nulls as equal, so a null mid matches a message whose
            // mid is null.
            if (TextUtils.equals(m.metadata.mid, messageMid)) {
                // message found in cache
                message = m;
                break;
            }
        }

        // The listener is called at once with the cached object; the read flag in the stored file
        // is updated later by the background task.
        if (message != null && !message.metadata.isRead) {
            new MarkMessageReadTask(PyzeMetrics.getInAppStoragePath(ctx, "allmsgs"), messageMid)
                    .execute();
        }
        listener.onMessageDownloaded(message);
    }

    /**
     * Downloads unread messages, merges them into storage, then reports how many stored messages
     * are unread.
     */
    private class UnreadMessageCountTask extends AsyncTask<Void, Void, Message[]> {
        private Context context;
        private GetMessageCountListener listener;
        private String pak;
        private String paid;
        private String paid2;

        UnreadMessageCountTask(Context ctx,String pak, String paid, String paid2,
                               GetMessageCountListener listener) {
            this.context = ctx;
            this.pak = pak;
            this.paid = paid;
            this.paid2 = paid2;
            this.listener = listener;
        }

        protected Message[] fetchUnreadMessages(Void... params) {
            PyzeInAppNetworkManager messageManager = new PyzeInAppNetworkManager();
            return messageManager.getAllUnreadMessages(context, pak, paid, paid2);
        }

        @Override
        protected Message[] doInBackground(Void... params) {
            return fetchUnreadMessages(params);
        }

        @Override
        protected void onPostExecute(Message[] messages) {
            deliverUnreadCount(messages);
        }

        protected void deliverUnreadCount(Message[] messages) {
            super.onPostExecute(messages);
            List<Message> allMessages = new ArrayList<Message>();
            if (messages != null) {
                allMessages = Arrays.asList(messages);
            }
            // store messages in local storage
            new SaveAndTrimMessagesTask(PyzeMetrics.getInAppStoragePath(context, "allmsgs"), new ReadMessageListCallback() {
                @Override
                public void onReadMessageListLoaded(ReadMessageList messageList) {
                    int count = 0;
                    if (messageList != null) {
                        for (Message message : messageList) {
                            if (!message.metadata.isRead) count++;
                        }
                    }
                    listener.onUnreadMessageCountDownloaded(count);
                }
            }).execute(new ReadMessageList(allMessages));
        }
    }

    private class UnreadMessageMetadataTask extends AsyncTask<Void, Void, Message[]> {
        private Context context;
        private GetMetadataListener listener;
        private String pak;
        private String paid;
        private String paid2;

        UnreadMessageMetadataTask(Context ctx, String pak, String paid,
                                  String paid2, GetMetadataListener listener) {
            this.context = ctx;
            this.pak = pak;
            this.paid = paid;
            this.paid2 = paid2;
            this.listener = listener;
        }

        protected Message[] fetchUnreadMessages(Void... params) {
            PyzeInAppNetworkManager messageManager = new PyzeInAppNetworkManager();
            return messageManager.getAllUnreadMessages(context, pak, paid, paid2);
        }

        @Override
        protected Message[] doInBackground(Void... params) {
            return fetchUnreadMessages(params);
        }

        @Override
        protected void onPostExecute(Message[] messages) {
            deliverUnreadMetadata(messages);
        }

        protected void deliverUnreadMetadata(Message[] messages) {
            super.onPostExecute(messages);
            List<Message> messageList = new ArrayList<Message>();
            if (messages != null) {
                messageList = Arrays.asList(messages);
            }

            // store messages in local storage
            new SaveAndTrimMessagesTask(PyzeMetrics.getInAppStoragePath(context, "allmsgs"), new ReadMessageListCallback() {
                @Override
                public void onReadMessageListLoaded(ReadMessageList messageList) {
                    MetadataList metadataList = new MetadataList();
                    if (messageList != null) {
                        for (Message message : messageList) {
                            if (!message.metadata.isRead) metadataList.add(message.metadata);
                        }
                    }
                    listener.onMetadataReceived(metadataList);
                }
            }).execute(new ReadMessageList(messageList));
        }
    }

    private class AllMessageMetadataTask extends AsyncTask<Void, Void, Message[]> {
        private Context context;
        private GetMetadataListener listener;
        private String pak;
        private String paid;
        private String paid2;

        AllMessageMetadataTask(Context ctx, String pak, String paid,
                               String paid2, GetMetadataListener listener) {
            this.context = ctx;
            this.pak = pak;
            this.paid = paid;
            this.paid2 = paid2;
            this.listener = listener;
        }

        protected Message[] fetchAllMessages(Void... params) {
            PyzeInAppNetworkManager messageManager = new PyzeInAppNetworkManager();
            // This fetches through the same unread call as the other tasks; the listener receives
            // every stored message's metadata, read or not.
            return messageManager.getAllUnreadMessages(context, pak, paid, paid2);
        }

        @Override
        protected Message[] doInBackground(Void... params) {
            return fetchAllMessages(params);
        }

        @Override
        protected void onPostExecute(Message[] messages) {
            deliverAllMetadata(messages);
        }

        protected void deliverAllMetadata(Message[] messages) {
            super.onPostExecute(messages);
            List<Message> messageList = new ArrayList<Message>();
            if (messages != null) {
                messageList = Arrays.asList(messages);
            }
            // store messages in local storage
            new SaveAndTrimMessagesTask(PyzeMetrics.getInAppStoragePath(context, "allmsgs"), new ReadMessageListCallback() {
                @Override
                public void onReadMessageListLoaded(ReadMessageList messageList) {
                    MetadataList metadataList = new MetadataList();
                    if (messageList != null) {
                        for (Message message : messageList) {
                            metadataList.add(message.metadata);
                        }
                    }
                    listener.onMetadataReceived(metadataList);
                }
            }).execute(new ReadMessageList(messageList));
        }

    }

    /**
     * Loads the stored list, prepends new messages, saves, then drops read messages from the front
     * until the size is at most sCachedMessageCount, and publishes the result to sMessageList.
     */
    private class SaveAndTrimMessagesTask extends AsyncTask<ReadMessageList, Void, ReadMessageList> {
        private ReadMessageListCallback callback;
        private String filePath;

        SaveAndTrimMessagesTask(String filePath, ReadMessageListCallback callback) {
            this.filePath = filePath;
            this.callback = callback;
        }

        protected ReadMessageList saveAndTrimMessages(ReadMessageList... params) {
            ReadMessageList messageList = null;

            File file = new File(filePath);
            try {
                if (file.exists() && file.length() > 0) {
                    messageList = readStoredList(file);
                }

                if (params[0] != null && !params[0].isEmpty()) {
                    if (messageList == null) {
                        messageList = new ReadMessageList(new ArrayList<Message>());
                    }
                    // New messages go first, so newest entries lead the list and older read
                    // entries are trimmed earliest from the front.
                    ReadMessageList newMessages = new ReadMessageList(new ArrayList<Message>());
                    for (Message incoming : params[0]) {
                        if (!containsMid(messageList, incoming.metadata.mid)) newMessages.add(incoming);
                    }
                    messageList.addAll(0, newMessages);

                    //store in file
                    writeStoredList(file, messageList);
                }

                // trim the local storage with messageList
                if (messageList != null && messageList.size() > 0 && messageList.size() > sCachedMessageCount) {
                    Iterator<Message> iterator = messageList.iterator();
                    while (iterator.hasNext()) {
                        Message message = iterator.next();
                        if (message.metadata.isRead) {
                            iterator.remove();
                            // Stops as soon as the limit is reached, so only as many read messages
                            // are removed as needed; for 25 stored with 20 allowed, the first five
                            // read ones go.
                            if (messageList.size() <= sCachedMessageCount) break;
                        }
                    }
                    //store in file
                    writeStoredList(new File(filePath), messageList);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            // On a read or class error this may be null, and callers then see an empty result.
            sMessageList = messageList != null ? messageList : new ReadMessageList(new ArrayList<Message>());
            return messageList;
        }

        @Override
        protected ReadMessageList doInBackground(ReadMessageList... params) {
            return saveAndTrimMessages(params);
        }

        @Override
        protected void onPostExecute(ReadMessageList messages) {
            deliverMessageList(messages);
        }

        protected void deliverMessageList(ReadMessageList messages) {
            super.onPostExecute(messages);
            callback.onReadMessageListLoaded(messages);
        }
    }

    /**
     * Marks the stored message with the given mid as read and moves it to the end of the list,
     * then rewrites the file.
     */
    private class MarkMessageReadTask extends AsyncTask<Void, Void, Void> {
        private String messageMid;
        private String filePath;

        MarkMessageReadTask(String filePath, String messageMid) {
            this.filePath = filePath;
            this.messageMid = messageMid;
        }

        protected Void markMessageAsRead(Void... params) {
            File file = new File(filePath);

            ReadMessageList messageList = null;
            try {
                if (file.exists() && file.length() > 0) {
                    messageList = readStoredList(file);
                }
                if (messageList != null) {
                    for (Message m : messageList) {
                        if (TextUtils.equals(m.metadata.mid, messageMid)) {
                            // Removal while iterating is safe only because the loop breaks right
                            // after this change.
                            messageList.remove(m);
                            // Moving the message to the end puts it behind the newer entries at
                            // the front.
                            messageList.add(m);
                            m.metadata.isRead = true;

                            //store in file
                            writeStoredList(file, messageList);
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return markMessageAsRead(params);
        }
    }


    private static ReadMessageList readStoredList(File file) throws IOException, ClassNotFoundException {
        FileInputStream fis = new FileInputStream(file);
        try {
            ObjectInputStream ois = new ObjectInputStream(fis);
            return new ReadMessageList((ReadMessageList) ois.readObject());
        } finally {
            fis.close();
        }
    }

    private static void writeStoredList(File file, ReadMessageList messageList) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        try {
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(messageList);
            oos.close();
        } finally {
            fos.close();
        }
    }

    private static boolean containsMid(List<Message> messages, String mid) {
        for (Message m : messages) {
            if (TextUtils.equals(m.metadata.mid, mid)) return true;
        }
        return false;
    }

    interface ReadMessageListCallback {
        void onReadMessageListLoaded(ReadMessageList messages);
    }
}
