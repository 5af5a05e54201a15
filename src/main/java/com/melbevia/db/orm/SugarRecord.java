/*
 * An empty class; it declares no fields or methods.
 */
package com.melbevia.db.orm;

public class SugarRecord  {
}
