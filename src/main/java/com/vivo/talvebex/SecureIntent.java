/*
 * Wraps an existing Intent and forwards the overridden Intent methods to it, so reads and writes
 * act on the wrapped object rather than on the Intent this class itself extends, which starts
 * empty from the no-argument constructor. Extra getters catch any Throwable from the wrapped call
 * and fall back to null, false or the caller's default. Extra setters catch it, log a warning
 * through VLog and still return this for chaining. Accessors for action, data, component, flags
 * and categories, plus parceling and URI conversion, delegate without catching, so their
 * exceptions reach the caller. Intent methods not overridden here work on the inherited, empty
 * state instead of the wrapped one.
 */
package com.vivo.talvebex;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Set;

import vivo.util.VLog;

public class SecureIntent
  extends Intent
{
  /**
   * Stored as given, so changes made through this wrapper show up in the caller's original Intent.
   * If it is null, the unguarded forwarding methods throw NullPointerException and the guarded
   * ones return their fallback.
   */
  private Intent target;
  
  public SecureIntent(Intent intent)
  {
    this.target = intent;
  }
  
  /**
   * Unguarded setters return this wrapper, not the wrapped Intent's return value, so chained calls
   * keep going through the wrapper.
   */
  public Intent addCategory(String category)
  {
    this.target.addCategory(category);
    return this;
  }
  
  public Intent addFlags(int flags)
  {
    this.target.addFlags(flags);
    return this;
  }
  
  public int describeContents()
  {
    return this.target.describeContents();
  }
  
  /**
   * Merges other into the wrapped Intent and returns its change mask; the inherited state of this
   * wrapper is not touched.
   */
  public int fillIn(Intent other, int flags)
  {
    return this.target.fillIn(other, flags);
  }
  
  public boolean filterEquals(Intent other)
  {
    return this.target.filterEquals(other);
  }
  
  public int filterHashCode()
  {
    return this.target.filterHashCode();
  }
  
  public String getAction()
  {
    return this.target.getAction();
  }
  
  /**
   * Array and object getters return null on any Throwable, which is also what the wrapped Intent
   * gives for a missing key, so a caller cannot tell a missing extra from an unreadable bundle.
   */
  public boolean[] getBooleanArrayExtra(String name)
  {
    try
    {
      return this.target.getBooleanArrayExtra(name);
    }
    catch (Throwable e) {}
    return null;
  }
  
  /**
   * Follows the same rule as getByteExtra: defaultValue is returned both for a missing key and
   * when reading throws.
   */
  public boolean getBooleanExtra(String name, boolean defaultValue)
  {
    try
    {
      return this.target.getBooleanExtra(name, defaultValue);
    }
    catch (Throwable e) {}
    return defaultValue;
  }
  
  public Bundle getBundleExtra(String name)
  {
    try
    {
      return this.target.getBundleExtra(name);
    }
    catch (Throwable e) {}
    return null;
  }
  
  public byte[] getByteArrayExtra(String name)
  {
    try
    {
      return this.target.getByteArrayExtra(name);
    }
    catch (Throwable e) {}
    return null;
  }
  
  /**
   * Returns defaultValue both when the key is missing and when reading throws. The char, double,
   * float, int, long and short getters follow the same rule with their own default.
   */
  public byte getByteExtra(String name, byte defaultValue)
  {
    try
    {
      return this.target.getByteExtra(name, defaultValue);
    }
    catch (Throwable e) {}
    return defaultValue;
  }
  
  /**
   * Not guarded; returns the wrapped Intent's category set, which is null when no category has
   * been added.
   */
  public Set<String> getCategories()
  {
    return this.target.getCategories();
  }
  
  public char[] getCharArrayExtra(String name)
  {
    try
    {
      return this.target.getCharArrayExtra(name);
    }
    catch (Throwable e) {}
    return null;
  }
  
  public char getCharExtra(String name, char defaultValue)
  {
    try
    {
      return this.target.getCharExtra(name, defaultValue);
    }
    catch (Throwable e) {}
    return defaultValue;
  }
  
  public CharSequence[] getCharSequenceArrayExtra(String name)
  {
    try
    {
      return this.target.getCharSequenceArrayExtra(name);
    }
    catch (Throwable e) {}
    return null;
  }
  
  public ArrayList<CharSequence> getCharSequenceArrayListExtra(String name)
  {
    try
    {
      return this.target.getCharSequenceArrayListExtra(name);
    }
    catch (Throwable e) {}
    return null;
  }
  
  public CharSequence getCharSequenceExtra(String name)
  {
    try
    {
      return this.target.getCharSequenceExtra(name);
    }
    catch (Throwable e) {}
    return null;
  }
  
  public ClipData getClipData()
  {
    return this.target.getClipData();
  }
  
  public ComponentName getComponent()
  {
    return this.target.getComponent();
  }
  
  public Uri getData()
  {
    return this.target.getData();
  }
  
  public String getDataString()
  {
    return this.target.getDataString();
  }
  
  public double[] getDoubleArrayExtra(String name)
  {
    try
    {
      return this.target.getDoubleArrayExtra(name);
    }
    catch (Throwable e) {}
    return null;
  }
  
  public double getDoubleExtra(String name, double defaultValue)
  {
    try
    {
      return this.target.getDoubleExtra(name, defaultValue);
    }
    catch (Throwable e) {}
    return defaultValue;
  }
  
  /**
   * Null here means either that the wrapped Intent has no extras or that reading them threw.
   */
  public Bundle getExtras()
  {
    try
    {
      return this.target.getExtras();
    }
    catch (Throwable e) {}
    return null;
  }
  
  public int getFlags()
  {
    return this.target.getFlags();
  }
  
  public float[] getFloatArrayExtra(String name)
  {
    try
    {
      return this.target.getFloatArrayExtra(name);
    }
    catch (Throwable e) {}
    return null;
  }
  
  public float getFloatExtra(String name, float defaultValue)
  {
    try
    {
      return this.target.getFloatExtra(name, defaultValue);
    }
    catch (Throwable e) {}
    return defaultValue;
  }
  
  public int[] getIntArrayExtra(String name)
  {
    try
    {
      return this.target.getIntArrayExtra(name);
    }
    catch (Throwable e) {}
    return null;
  }
  
  public int getIntExtra(String name, int defaultValue)
  {
    try
    {
      return this.target.getIntExtra(name, defaultValue);
    }
    catch (Throwable e) {}
    return defaultValue;
  }
  
  public ArrayList<Integer> getIntegerArrayListExtra(String name)
  {
    try
    {
      return this.target.getIntegerArrayListExtra(name);
    }
    catch (Throwable e) {}
    return null;
  }
  
  public long[] getLongArrayExtra(String name)
  {
    try
    {
      return this.target.getLongArrayExtra(name);
    }
    catch (Throwable e) {}
    return null;
  }
  
  public long getLongExtra(String name, long defaultValue)
  {
    try
    {
      return this.target.getLongExtra(name, defaultValue);
    }
    catch (Throwable e) {}
    return defaultValue;
  }
  
  public String getPackage()
  {
    return this.target.getPackage();
  }
  
  /**
   * Reads from the wrapped extras; any Throwable raised while unparceling the array is caught and
   * reported as null.
   */
  public Parcelable[] getParcelableArrayExtra(String name)
  {
    try
    {
      return this.target.getParcelableArrayExtra(name);
    }
    catch (Throwable e) {}
    return null;
  }
  
  /**
   * The element type T is not checked. A stored list of another Parcelable type is returned as it
   * is and fails only where the caller uses an element, outside this try block.
   */
  public <T extends Parcelable> ArrayList<T> getParcelableArrayListExtra(String name)
  {
    try
    {
      return this.target.getParcelableArrayListExtra(name);
    }
    catch (Throwable e) {}
    return null;
  }
  
  /**
   * T is erased here, so a value of the wrong class makes the caller's implicit cast throw
   * ClassCastException after this method returns; the catch below does not cover that case.
   */
  public <T extends Parcelable> T getParcelableExtra(String name)
  {
    try
    {
      return this.target.getParcelableExtra(name);
    }
    catch (Throwable e) {}
    return null;
  }
  
  public String getScheme()
  {
    return this.target.getScheme();
  }
  
  public Intent getSelector()
  {
    return this.target.getSelector();
  }
  
  /**
   * Any Throwable raised while reading the extra is caught and reported as null, the same as a
   * missing key.
   */
  public Serializable getSerializableExtra(String name)
  {
    try
    {
      return this.target.getSerializableExtra(name);
    }
    catch (Throwable e) {}
    return null;
  }
  
  public short[] getShortArrayExtra(String name)
  {
    try
    {
      return this.target.getShortArrayExtra(name);
    }
    catch (Throwable e) {}
    return null;
  }
  
  public short getShortExtra(String name, short defaultValue)
  {
    try
    {
      return this.target.getShortExtra(name, defaultValue);
    }
    catch (Throwable e) {}
    return defaultValue;
  }
  
  public Rect getSourceBounds()
  {
    return this.target.getSourceBounds();
  }
  
  public String[] getStringArrayExtra(String name)
  {
    try
    {
      return this.target.getStringArrayExtra(name);
    }
    catch (Throwable e) {}
    return null;
  }
  
  public ArrayList<String> getStringArrayListExtra(String name)
  {
    try
    {
      return this.target.getStringArrayListExtra(name);
    }
    catch (Throwable e) {}
    return null;
  }
  
  public String getStringExtra(String name)
  {
    try
    {
      return this.target.getStringExtra(name);
    }
    catch (Throwable e) {}
    return null;
  }
  
  public String getType()
  {
    return this.target.getType();
  }
  
  public boolean hasCategory(String category)
  {
    return this.target.hasCategory(category);
  }
  
  /**
   * Returns false when the lookup throws, so a key held in a bundle that cannot be read is
   * reported as absent.
   */
  public boolean hasExtra(String name)
  {
    try
    {
      return this.target.hasExtra(name);
    }
    catch (Throwable e) {}
    return false;
  }
  
  /**
   * Falls back to false if the check on the wrapped extras throws.
   */
  public boolean hasFileDescriptors()
  {
    try
    {
      return this.target.hasFileDescriptors();
    }
    catch (Throwable e) {}
    return false;
  }
  
  /**
   * Guarded setters log the Throwable and return this on both paths, so the chain continues and
   * the result gives no sign that the value may not have been stored.
   */
  public Intent putCharSequenceArrayListExtra(String name, ArrayList<CharSequence> value)
  {
    try
    {
      this.target.putCharSequenceArrayListExtra(name, value);
      return this;
    }
    catch (Throwable e)
    {
      VLog.w("SecureIntent", "error in bundle: ", e);
    }
    return this;
  }
  
  public Intent putExtra(String name, boolean value)
  {
    try
    {
      this.target.putExtra(name, value);
      return this;
    }
    catch (Throwable e)
    {
      VLog.w("SecureIntent", "error in bundle: ", e);
    }
    return this;
  }
  
  /**
   * Also reads src's extras, so a source bundle that cannot be read is logged here instead
   * of thrown.
   */
  public Intent putExtras(Intent src)
  {
    try
    {
      this.target.putExtras(src);
      return this;
    }
    catch (Throwable e)
    {
      VLog.w("SecureIntent", "error in bundle: ", e);
    }
    return this;
  }
  
  public Intent putIntegerArrayListExtra(String name, ArrayList<Integer> value)
  {
    try
    {
      this.target.putIntegerArrayListExtra(name, value);
      return this;
    }
    catch (Throwable e)
    {
      VLog.w("SecureIntent", "error in bundle: ", e);
    }
    return this;
  }
  
  public Intent putParcelableArrayListExtra(String name, ArrayList<? extends Parcelable> value)
  {
    try
    {
      this.target.putParcelableArrayListExtra(name, value);
      return this;
    }
    catch (Throwable e)
    {
      VLog.w("SecureIntent", "error in bundle: ", e);
    }
    return this;
  }
  
  public Intent putStringArrayListExtra(String name, ArrayList<String> value)
  {
    try
    {
      this.target.putStringArrayListExtra(name, value);
      return this;
    }
    catch (Throwable e)
    {
      VLog.w("SecureIntent", "error in bundle: ", e);
    }
    return this;
  }
  
  /**
   * Fills only the wrapped Intent and has no catch, so malformed parcel data throws to the caller.
   */
  public void readFromParcel(Parcel in)
  {
    this.target.readFromParcel(in);
  }
  
  public void removeCategory(String category)
  {
    this.target.removeCategory(category);
  }
  
  /**
   * A removal that throws is logged and then ignored; the method returns normally either way.
   */
  public void removeExtra(String name)
  {
    try
    {
      this.target.removeExtra(name);
      return;
    }
    catch (Throwable e)
    {
      VLog.w("SecureIntent", "error in bundle: ", e);
    }
  }
  
  /**
   * Replaces the wrapped Intent's extras with those of src; like putExtras(Intent), it reads src,
   * and a failure while doing so is logged instead of thrown.
   */
  public Intent replaceExtras(Intent src)
  {
    try
    {
      this.target.replaceExtras(src);
      return this;
    }
    catch (Throwable e)
    {
      VLog.w("SecureIntent", "error in bundle: ", e);
    }
    return this;
  }
  
  /**
   * Resolves using the wrapped Intent's action, data, type, categories and component through the
   * given PackageManager; no catch.
   */
  public ComponentName resolveActivity(PackageManager pm)
  {
    return this.target.resolveActivity(pm);
  }
  
  public ActivityInfo resolveActivityInfo(PackageManager pm, int flags)
  {
    return this.target.resolveActivityInfo(pm, flags);
  }
  
  public String resolveType(Context context)
  {
    return this.target.resolveType(context);
  }
  
  public String resolveTypeIfNeeded(ContentResolver resolver)
  {
    return this.target.resolveTypeIfNeeded(resolver);
  }
  
  public Intent setAction(String action)
  {
    this.target.setAction(action);
    return this;
  }
  
  public Intent setClass(Context packageContext, Class<?> cls)
  {
    this.target.setClass(packageContext, cls);
    return this;
  }
  
  public Intent setClassName(Context packageContext, String className)
  {
    this.target.setClassName(packageContext, className);
    return this;
  }
  
  public void setClipData(ClipData clip)
  {
    this.target.setClipData(clip);
  }
  
  public Intent setComponent(ComponentName component)
  {
    this.target.setComponent(component);
    return this;
  }
  
  public Intent setData(Uri data)
  {
    this.target.setData(data);
    return this;
  }
  
  public Intent setDataAndNormalize(Uri data)
  {
    this.target.setDataAndNormalize(data);
    return this;
  }
  
  public Intent setDataAndType(Uri data, String type)
  {
    this.target.setDataAndType(data, type);
    return this;
  }
  
  public Intent setDataAndTypeAndNormalize(Uri data, String type)
  {
    this.target.setDataAndTypeAndNormalize(data, type);
    return this;
  }
  
  /**
   * Set this before reading extras that need classes from this loader. A getter that fails to load
   * them returns its null or default fallback instead of throwing.
   */
  public void setExtrasClassLoader(ClassLoader loader)
  {
    this.target.setExtrasClassLoader(loader);
  }
  
  public Intent setFlags(int flags)
  {
    this.target.setFlags(flags);
    return this;
  }
  
  public Intent setPackage(String packageName)
  {
    this.target.setPackage(packageName);
    return this;
  }
  
  public void setSelector(Intent selector)
  {
    this.target.setSelector(selector);
  }
  
  public void setSourceBounds(Rect bounds)
  {
    this.target.setSourceBounds(bounds);
  }
  
  public Intent setType(String type)
  {
    this.target.setType(type);
    return this;
  }
  
  public Intent setTypeAndNormalize(String type)
  {
    this.target.setTypeAndNormalize(type);
    return this;
  }

  /**
   * Describes the wrapped Intent, so logs show its contents rather than the empty inherited state.
   */
  public String toString()
  {
      return this.target.toString();
  }

  public String toURI()
  {
      return this.target.toURI();
  }

  /**
   * Unguarded, like toURI; the URI is built from the wrapped Intent's fields.
   */
  public String toUri(int flags)
  {
      return this.target.toUri(flags);
  }
  
  /**
   * Writes the wrapped Intent's fields into out, matching readFromParcel, which fills only the
   * wrapped Intent.
   */
  public void writeToParcel(Parcel out, int flags)
  {
    this.target.writeToParcel(out, flags);
  }

  public String resolveType(ContentResolver contentResolver)
    {
        return this.target.resolveType(contentResolver);
    }
    
  /**
   * Sets the component of the wrapped Intent from the package and class names; unlike the Context
   * overload, it needs no Context.
   */
  public Intent setClassName(String packageName, String className) 
  {
    this.target.setClassName(packageName, className);
    return this;
  }
  
  /**
   * This and the later guarded setters use one return after the catch; the behaviour matches the
   * earlier setters that return inside the try.
   */
  public Intent putExtra(String key, byte value) {
	    try {
	      this.target.putExtra(key, value);
	    } catch (Throwable e) {
	      VLog.w("SecureIntent", "error in bundle: ", e);
	    }
	    return this;
  }
  
  /**
   * Merges the entries of extras into the wrapped Intent's extras; a failure is logged and the
   * wrapper is still returned.
   */
  public Intent putExtras(Bundle extras) {
    try {
      this.target.putExtras(extras);
    } catch (Throwable e) {
      VLog.w("SecureIntent", "error in bundle: ", e);
    }
    return this;
  }

  /**
   * Drops the wrapped Intent's current extras in favour of the given bundle's; passing null clears
   * them.
   */
  public Intent replaceExtras(Bundle extras) {
    try {
      this.target.replaceExtras(extras);
    } catch (Throwable e) {
      VLog.w("SecureIntent", "error in bundle: ", e);
    }
    return this;
  }
  
  public Intent putExtra(String key, char value) {
	    try {
	      this.target.putExtra(key, value);
	    } catch (Throwable e) {
	      VLog.w("SecureIntent", "error in bundle: ", e);
	    }
	    return this;
  }
  
  public Intent putExtra(String key, short value) {
	  try {
	      this.target.putExtra(key, value);
	    } catch (Throwable e) {
	      VLog.w("SecureIntent", "error in bundle: ", e);
	    }
	    return this;
  }
  
  public Intent putExtra(String key, int value) {
	  try {
	      this.target.putExtra(key, value);
	    } catch (Throwable e) {
	      VLog.w("SecureIntent", "error in bundle: ", e);
	    }
	    return this;
  }
  
  public Intent putExtra(String key, long value) {
	  try {
	      this.target.putExtra(key, value);
	    } catch (Throwable e) {
	      VLog.w("SecureIntent", "error in bundle: ", e);
	    }
	    return this;
  }
  
  public Intent putExtra(String key, float value) {
	  try {
	      this.target.putExtra(key, value);
	    } catch (Throwable e) {
	      VLog.w("SecureIntent", "error in bundle: ", e);
	    }
	    return this;
	    
  }
  
  public Intent putExtra(String key, double value) {
	  try {
	      this.target.putExtra(key, value);
	    } catch (Throwable e) {
	      VLog.w("SecureIntent", "error in bundle: ", e);
	    }
	    return this;
  }
  
  public Intent putExtra(String key, String value) {
	  try {
	      this.target.putExtra(key, value);
	    } catch (Throwable e) {
	      VLog.w("SecureIntent", "error in bundle: ", e);
	    }
	    return this;
  }
  
  /**
   * String arguments bind to the String overload above. Only other CharSequence types, or a String
   * whose static type is CharSequence, reach this one.
   */
  public Intent putExtra(String key, CharSequence value) {
	  try {
	      this.target.putExtra(key, value);
	    } catch (Throwable e) {
	      VLog.w("SecureIntent", "error in bundle: ", e);
	    }
	    return this;  
  }
  
  /**
   * A value whose type is both Parcelable and Serializable makes the call ambiguous between this
   * overload and the Serializable one, so the caller must cast to pick one.
   */
  public Intent putExtra(String key, Parcelable value) {
	  try {
	      this.target.putExtra(key, value);
	    } catch (Throwable e) {
	      VLog.w("SecureIntent", "error in bundle: ", e);
	    }
	    return this;  
  }
  
  public Intent putExtra(String key, Parcelable[] value) {
	  try {
	      this.target.putExtra(key, value);
	    } catch (Throwable e) {
	      VLog.w("SecureIntent", "error in bundle: ", e);
	    }
	    return this;  
  }
  
  /**
   * Arrays such as String[] or int[] are Serializable, but they bind to their own more specific
   * overloads, so only other Serializable values reach this one.
   */
  public Intent putExtra(String key, Serializable value) {
	  try {
	      this.target.putExtra(key, value);
	    } catch (Throwable e) {
	      VLog.w("SecureIntent", "error in bundle: ", e);
	    }
	    return this;  
  }
  
  public Intent putExtra(String key, boolean[] value) {
	  try {
	      this.target.putExtra(key, value);
	    } catch (Throwable e) {
	      VLog.w("SecureIntent", "error in bundle: ", e);
	    }
	    return this;  
  }
  
  public Intent putExtra(String key, byte[] value) {
	  try {
	      this.target.putExtra(key, value);
	    } catch (Throwable e) {
	      VLog.w("SecureIntent", "error in bundle: ", e);
	    }
	    return this;  
  }
  
  public Intent putExtra(String key, short[] value) {
	  try {
	      this.target.putExtra(key, value);
	    } catch (Throwable e) {
	      VLog.w("SecureIntent", "error in bundle: ", e);
	    }
	    return this;  
  }
  
  public Intent putExtra(String key, char[] value) {
	  try {
	      this.target.putExtra(key, value);
	    } catch (Throwable e) {
	      VLog.w("SecureIntent", "error in bundle: ", e);
	    }
	    return this;  
  }
  
  public Intent putExtra(String key, int[] value) {
	  try {
	      this.target.putExtra(key, value);
	    } catch (Throwable e) {
	      VLog.w("SecureIntent", "error in bundle: ", e);
	    }
	    return this;  
  }
  
  public Intent putExtra(String key, long[] value) {
	  try {
	      this.target.putExtra(key, value);
	    } catch (Throwable e) {
	      VLog.w("SecureIntent", "error in bundle: ", e);
	    }
	    return this;  
  }
  
  public Intent putExtra(String key, float[] value) {
	  try {
	      this.target.putExtra(key, value);
	    } catch (Throwable e) {
	      VLog.w("SecureIntent", "error in bundle: ", e);
	    }
	    return this;  
  }
  
  public Intent putExtra(String key, double[] value) {
	  try {
	      this.target.putExtra(key, value);
	    } catch (Throwable e) {
	      VLog.w("SecureIntent", "error in bundle: ", e);
	    }
	    return this;  
  }
  
  public Intent putExtra(String key, String[] value) {
	  try {
	      this.target.putExtra(key, value);
	    } catch (Throwable e) {
	      VLog.w("SecureIntent", "error in bundle: ", e);
	    }
	    return this;  
  }
  
  /**
   * A String[] argument binds to the String[] overload, so this one receives only arrays whose
   * static type is CharSequence[].
   */
  public Intent putExtra(String key, CharSequence[] value) {
	  try {
	      this.target.putExtra(key, value);
	    } catch (Throwable e) {
	      VLog.w("SecureIntent", "error in bundle: ", e);
	    }
	    return this;  
  }
  
  /**
   * Stores the bundle as one nested extra under key, unlike putExtras(Bundle), which merges its
   * entries into the top level.
   */
  public Intent putExtra(String key, Bundle value) {
	  try {
	      this.target.putExtra(key, value);
	    } catch (Throwable e) {
	      VLog.w("SecureIntent", "error in bundle: ", e);
	    }
	    return this;  
  }
  
}
