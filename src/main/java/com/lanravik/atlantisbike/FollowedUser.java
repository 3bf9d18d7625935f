package com.lanravik.atlantisbike;

/**
 * A user followed by the current user, identified by its alias (AliasFollow).
 */
public class FollowedUser {

    private String alias = "";

    public FollowedUser(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
