/*
 * Abstract string key-value store whose subclasses implement get and set; store() does nothing by
 * default.
 */
package net.nordedex;

public abstract class BaseProfileStore {

    public abstract String getData(String key);

    public abstract void setData(String key, String data);

    public void store(){}

}
