/*
 * Stand-in for the Easemob chat SDK's com.easemob.chat.FileMessageBody: a body carrying a file.
 * A sent file keeps its local path and, once sent, the server's url; a received one keeps the
 * server's url and, once fetched, the local path.
 */
package com.easemob.chat;

import java.io.File;

public abstract class FileMessageBody extends MessageBody {

    String localUrl;
    String remoteUrl;
    String fileName;

    FileMessageBody() {
    }

    FileMessageBody(File file) {
        localUrl = file.getAbsolutePath();
        fileName = file.getName();
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }
}
