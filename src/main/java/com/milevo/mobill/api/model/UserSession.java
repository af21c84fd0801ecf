/*
 * Immutable pair of user id and channel; the channel is the registered market id.
 */
package com.milevo.mobill.api.model;

public class UserSession {

    /**
     * Sent to the IAP server as userKey and matched by getListBy.
     */
    private final String userId;
    private final String userChannel;

    public UserSession(String userId, String userChannel) {
        this.userId = userId;
        this.userChannel = userChannel;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserChannel() {
        return userChannel;
    }

    @Override
    public String toString() {
        return "UserSession{userId=" + userId + ", userChannel=" + userChannel + "}";
    }
}
