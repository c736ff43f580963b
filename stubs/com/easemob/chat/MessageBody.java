/*
 * Stand-in for the Easemob chat SDK's com.easemob.chat.MessageBody: the common type of what a
 * message carries (EMMessage.addBody / getBody).
 */
package com.easemob.chat;

public abstract class MessageBody {
}
