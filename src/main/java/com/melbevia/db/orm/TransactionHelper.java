/*
 * Defines a Callback interface and a static method that accepts one.
 */
package com.melbevia.db.orm;

public class TransactionHelper {


    public interface Callback {

        void manipulateInTransaction();
    }

    public static void doInTansaction(Callback callback){
    }

}
