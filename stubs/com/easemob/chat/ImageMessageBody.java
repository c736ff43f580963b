/*
 * Stand-in for the Easemob chat SDK's com.easemob.chat.ImageMessageBody: the picture of an IMAGE
 * message.
 */
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends FileMessageBody {

    ImageMessageBody() {
    }

    public ImageMessageBody(File imageFile) {
        super(imageFile);
    }
}
