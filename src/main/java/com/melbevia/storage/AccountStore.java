/*
 * Exposes saveUser, which receives a User and returns nothing.
 */
package com.melbevia.storage;

import com.melbevia.model.User;

public class AccountStore {
    
    public void saveUser(User user) {
    }

}
