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

/**
 * Wraps another Intent and forwards every overridden call to it, so all real state lives in
 * target. Extra reads and writes are guarded, so an extras bundle that cannot be read gives a
 * fallback value or a log line instead of an exception.
 */
public class SecureIntent
  extends Intent
{
  /**
   * Set once by the constructor and never reassigned. The inherited Intent fields keep what the
   * implicit no-arg super constructor gave them; the overridden methods never write them.
   */
  private Intent target;
  
  /**
   * No null check. With a null intent the guarded extra getters return their fallback values,
   * while the unguarded delegates throw NullPointerException.
   */
  public SecureIntent(Intent paramIntent)
  {
    this.target = paramIntent;
  }
  
  /**
   * Builder-style methods return this wrapper, not target's own return value, so chained calls
   * keep going through the guarded overrides.
   */
  public Intent addCategory(String paramString)
  {
    this.target.addCategory(paramString);
    return this;
  }
  
  public Intent addFlags(int paramInt)
  {
    this.target.addFlags(paramInt);
    return this;
  }
  
  /**
   * Answered by target to match writeToParcel, which writes target's content.
   */
  public int describeContents()
  {
    return this.target.describeContents();
  }
  
  public int fillIn(Intent paramIntent, int paramInt)
  {
    return this.target.fillIn(paramIntent, paramInt);
  }
  
  public boolean filterEquals(Intent paramIntent)
  {
    return this.target.filterEquals(paramIntent);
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
   * Extra getters catch Throwable because reading extras unparcels the bundle on first access.
   * That can throw for malformed data or for classes this process cannot load. Array, list and
   * object getters fall back to null.
   */
  public boolean[] getBooleanArrayExtra(String paramString)
  {
    try
    {
      boolean[] arrayOfBoolean = this.target.getBooleanArrayExtra(paramString);
      return arrayOfBoolean;
    }
    catch (Throwable localThrowable) {}
    return null;
  }
  
  public boolean getBooleanExtra(String paramString, boolean paramBoolean)
  {
    try
    {
      boolean bool = this.target.getBooleanExtra(paramString, paramBoolean);
      return bool;
    }
    catch (Throwable localThrowable) {}
    return paramBoolean;
  }
  
  public Bundle getBundleExtra(String paramString)
  {
    try
    {
      Bundle localBundle = this.target.getBundleExtra(paramString);
      return localBundle;
    }
    catch (Throwable localThrowable) {}
    return null;
  }
  
  public byte[] getByteArrayExtra(String paramString)
  {
    try
    {
      byte[] arrayOfByte = this.target.getByteArrayExtra(paramString);
      return arrayOfByte;
    }
    catch (Throwable localThrowable) {}
    return null;
  }
  
  /**
   * Returns paramByte both when the key is missing and when reading throws. The char, double,
   * float, int, long and short getters follow the same rule with their own default.
   */
  public byte getByteExtra(String paramString, byte paramByte)
  {
    try
    {
      byte b = this.target.getByteExtra(paramString, paramByte);
      return b;
    }
    catch (Throwable localThrowable) {}
    return paramByte;
  }
  
  /**
   * Category, clip, component, data, flag and type accessors are forwarded without a guard, since
   * they do not read the extras bundle.
   */
  public Set<String> getCategories()
  {
    return this.target.getCategories();
  }
  
  public char[] getCharArrayExtra(String paramString)
  {
    try
    {
      char[] arrayOfChar = this.target.getCharArrayExtra(paramString);
      return arrayOfChar;
    }
    catch (Throwable localThrowable) {}
    return null;
  }
  
  public char getCharExtra(String paramString, char paramChar)
  {
    try
    {
      char c = this.target.getCharExtra(paramString, paramChar);
      return c;
    }
    catch (Throwable localThrowable) {}
    return paramChar;
  }
  
  public CharSequence[] getCharSequenceArrayExtra(String paramString)
  {
    try
    {
      CharSequence[] arrayOfCharSequence = this.target.getCharSequenceArrayExtra(paramString);
      return arrayOfCharSequence;
    }
    catch (Throwable localThrowable) {}
    return null;
  }
  
  public ArrayList<CharSequence> getCharSequenceArrayListExtra(String paramString)
  {
    try
    {
      ArrayList<CharSequence> localArrayList = this.target.getCharSequenceArrayListExtra(paramString);
      return localArrayList;
    }
    catch (Throwable localThrowable) {}
    return null;
  }
  
  public CharSequence getCharSequenceExtra(String paramString)
  {
    try
    {
      CharSequence localCharSequence = this.target.getCharSequenceExtra(paramString);
      return localCharSequence;
    }
    catch (Throwable localThrowable) {}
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
  
  public double[] getDoubleArrayExtra(String paramString)
  {
    try
    {
      double[] arrayOfDouble = this.target.getDoubleArrayExtra(paramString);
      return arrayOfDouble;
    }
    catch (Throwable localThrowable) {}
    return null;
  }
  
  public double getDoubleExtra(String paramString, double paramDouble)
  {
    try
    {
      double d = this.target.getDoubleExtra(paramString, paramDouble);
      return d;
    }
    catch (Throwable localThrowable) {}
    return paramDouble;
  }
  
  /**
   * Returns null, not an empty Bundle, when the extras cannot be read. Callers must null-check
   * even if the intent was sent with extras.
   */
  public Bundle getExtras()
  {
    try
    {
      Bundle localBundle = this.target.getExtras();
      return localBundle;
    }
    catch (Throwable localThrowable) {}
    return null;
  }
  
  public int getFlags()
  {
    return this.target.getFlags();
  }
  
  public float[] getFloatArrayExtra(String paramString)
  {
    try
    {
      float[] arrayOfFloat = this.target.getFloatArrayExtra(paramString);
      return arrayOfFloat;
    }
    catch (Throwable localThrowable) {}
    return null;
  }
  
  public float getFloatExtra(String paramString, float paramFloat)
  {
    try
    {
      float f = this.target.getFloatExtra(paramString, paramFloat);
      return f;
    }
    catch (Throwable localThrowable) {}
    return paramFloat;
  }
  
  public int[] getIntArrayExtra(String paramString)
  {
    try
    {
      int[] arrayOfInt = this.target.getIntArrayExtra(paramString);
      return arrayOfInt;
    }
    catch (Throwable localThrowable) {}
    return null;
  }
  
  public int getIntExtra(String paramString, int paramInt)
  {
    try
    {
      int i = this.target.getIntExtra(paramString, paramInt);
      return i;
    }
    catch (Throwable localThrowable) {}
    return paramInt;
  }
  
  public ArrayList<Integer> getIntegerArrayListExtra(String paramString)
  {
    try
    {
      ArrayList<Integer> localArrayList = this.target.getIntegerArrayListExtra(paramString);
      return localArrayList;
    }
    catch (Throwable localThrowable) {}
    return null;
  }
  
  public long[] getLongArrayExtra(String paramString)
  {
    try
    {
      long[] arrayOfLong = this.target.getLongArrayExtra(paramString);
      return arrayOfLong;
    }
    catch (Throwable localThrowable) {}
    return null;
  }
  
  public long getLongExtra(String paramString, long paramLong)
  {
    try
    {
      long l = this.target.getLongExtra(paramString, paramLong);
      return l;
    }
    catch (Throwable localThrowable) {}
    return paramLong;
  }
  
  public String getPackage()
  {
    return this.target.getPackage();
  }
  
  public Parcelable[] getParcelableArrayExtra(String paramString)
  {
    try
    {
      Parcelable[] arrayOfParcelable = this.target.getParcelableArrayExtra(paramString);
      return arrayOfParcelable;
    }
    catch (Throwable localThrowable) {}
    return null;
  }
  
  /**
   * T is erased, so a wrong element type is not caught here. The ClassCastException surfaces
   * later, where the caller uses an element.
   */
  public <T extends Parcelable> ArrayList<T> getParcelableArrayListExtra(String paramString)
  {
    try
    {
      ArrayList<T> localArrayList = this.target.getParcelableArrayListExtra(paramString);
      return localArrayList;
    }
    catch (Throwable localThrowable) {}
    return null;
  }
  
  /**
   * After erasure the cast to T happens at the call site. A type mismatch therefore throws in the
   * caller, outside this try block, rather than returning null.
   */
  public <T extends Parcelable> T getParcelableExtra(String paramString)
  {
    try
    {
      T localParcelable = this.target.getParcelableExtra(paramString);
      return localParcelable;
    }
    catch (Throwable localThrowable) {}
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
   * Deserialization failures fall back to null, including a class this process does not know.
   */
  public Serializable getSerializableExtra(String paramString)
  {
    try
    {
      Serializable localSerializable = this.target.getSerializableExtra(paramString);
      return localSerializable;
    }
    catch (Throwable localThrowable) {}
    return null;
  }
  
  public short[] getShortArrayExtra(String paramString)
  {
    try
    {
      short[] arrayOfShort = this.target.getShortArrayExtra(paramString);
      return arrayOfShort;
    }
    catch (Throwable localThrowable) {}
    return null;
  }
  
  public short getShortExtra(String paramString, short paramShort)
  {
    try
    {
      short s = this.target.getShortExtra(paramString, paramShort);
      return s;
    }
    catch (Throwable localThrowable) {}
    return paramShort;
  }
  
  public Rect getSourceBounds()
  {
    return this.target.getSourceBounds();
  }
  
  public String[] getStringArrayExtra(String paramString)
  {
    try
    {
      String[] arrayOfString = this.target.getStringArrayExtra(paramString);
      return arrayOfString;
    }
    catch (Throwable localThrowable) {}
    return null;
  }
  
  public ArrayList<String> getStringArrayListExtra(String paramString)
  {
    try
    {
      ArrayList<String> localArrayList = this.target.getStringArrayListExtra(paramString);
      return localArrayList;
    }
    catch (Throwable localThrowable) {}
    return null;
  }
  
  public String getStringExtra(String paramString)
  {
    try
    {
      paramString = this.target.getStringExtra(paramString);
      return paramString;
    }
    catch (Throwable localThrowable) {}
    return null;
  }
  
  public String getType()
  {
    return this.target.getType();
  }
  
  public boolean hasCategory(String paramString)
  {
    return this.target.hasCategory(paramString);
  }
  
  /**
   * A false result means either that the key is absent or that the extras could not be read. The
   * two cases cannot be told apart here.
   */
  public boolean hasExtra(String paramString)
  {
    try
    {
      boolean bool = this.target.hasExtra(paramString);
      return bool;
    }
    catch (Throwable localThrowable) {}
    return false;
  }
  
  /**
   * Reports false when the extras cannot be read.
   */
  public boolean hasFileDescriptors()
  {
    try
    {
      boolean bool = this.target.hasFileDescriptors();
      return bool;
    }
    catch (Throwable localThrowable) {}
    return false;
  }
  
  /**
   * Extra writers log failures under the SecureIntent tag and still return this. A failed put
   * leaves no exception for the caller; the log line is the only trace.
   */
  public Intent putCharSequenceArrayListExtra(String paramString, ArrayList<CharSequence> paramArrayList)
  {
    try
    {
      this.target.putCharSequenceArrayListExtra(paramString, paramArrayList);
      return this;
    }
    catch (Throwable localThrowable)
    {
      VLog.w("SecureIntent", "error in bundle: ", localThrowable);
    }
    return this;
  }
  
  public Intent putExtra(String paramString, boolean paramBoolean)
  {
    try
    {
      this.target.putExtra(paramString, paramBoolean);
      return this;
    }
    catch (Throwable localThrowable)
    {
      VLog.w("SecureIntent", "error in bundle: ", localThrowable);
    }
    return this;
  }
  
  /**
   * Also reads paramIntent's extras, so a source bundle that cannot be read is logged here instead
   * of thrown.
   */
  public Intent putExtras(Intent paramIntent)
  {
    try
    {
      this.target.putExtras(paramIntent);
      return this;
    }
    catch (Throwable localThrowable)
    {
      VLog.w("SecureIntent", "error in bundle: ", localThrowable);
    }
    return this;
  }
  
  public Intent putIntegerArrayListExtra(String paramString, ArrayList<Integer> paramArrayList)
  {
    try
    {
      this.target.putIntegerArrayListExtra(paramString, paramArrayList);
      return this;
    }
    catch (Throwable localThrowable)
    {
      VLog.w("SecureIntent", "error in bundle: ", localThrowable);
    }
    return this;
  }
  
  public Intent putParcelableArrayListExtra(String paramString, ArrayList<? extends Parcelable> paramArrayList)
  {
    try
    {
      this.target.putParcelableArrayListExtra(paramString, paramArrayList);
      return this;
    }
    catch (Throwable localThrowable)
    {
      VLog.w("SecureIntent", "error in bundle: ", localThrowable);
    }
    return this;
  }
  
  public Intent putStringArrayListExtra(String paramString, ArrayList<String> paramArrayList)
  {
    try
    {
      this.target.putStringArrayListExtra(paramString, paramArrayList);
      return this;
    }
    catch (Throwable localThrowable)
    {
      VLog.w("SecureIntent", "error in bundle: ", localThrowable);
    }
    return this;
  }
  
  /**
   * Fills target, not the wrapper's inherited fields. Not guarded: parcel errors propagate to the
   * caller.
   */
  public void readFromParcel(Parcel paramParcel)
  {
    this.target.readFromParcel(paramParcel);
  }
  
  public void removeCategory(String paramString)
  {
    this.target.removeCategory(paramString);
  }
  
  /**
   * On failure only a warning is logged, and the caller cannot tell whether the key was removed.
   */
  public void removeExtra(String paramString)
  {
    try
    {
      this.target.removeExtra(paramString);
      return;
    }
    catch (Throwable localThrowable)
    {
      VLog.w("SecureIntent", "error in bundle: ", localThrowable);
    }
  }
  
  /**
   * On failure only a warning is logged. The caller gets this back either way and has no signal
   * that the replace did not happen.
   */
  public Intent replaceExtras(Intent paramIntent)
  {
    try
    {
      this.target.replaceExtras(paramIntent);
      return this;
    }
    catch (Throwable localThrowable)
    {
      VLog.w("SecureIntent", "error in bundle: ", localThrowable);
    }
    return this;
  }
  
  /**
   * Resolution uses target's component, action, data, type and categories, never the wrapper's
   * inherited fields.
   */
  public ComponentName resolveActivity(PackageManager paramPackageManager)
  {
    return this.target.resolveActivity(paramPackageManager);
  }
  
  public ActivityInfo resolveActivityInfo(PackageManager paramPackageManager, int paramInt)
  {
    return this.target.resolveActivityInfo(paramPackageManager, paramInt);
  }
  
  public String resolveType(Context paramContext)
  {
    return this.target.resolveType(paramContext);
  }
  
  public String resolveTypeIfNeeded(ContentResolver paramContentResolver)
  {
    return this.target.resolveTypeIfNeeded(paramContentResolver);
  }
  
  public Intent setAction(String paramString)
  {
    this.target.setAction(paramString);
    return this;
  }
  
  public Intent setClass(Context paramContext, Class<?> paramClass)
  {
    this.target.setClass(paramContext, paramClass);
    return this;
  }
  
  public Intent setClassName(Context paramContext, String paramString)
  {
    this.target.setClassName(paramContext, paramString);
    return this;
  }
  
  /**
   * Returns void, as the platform method does, so this call cannot be chained.
   */
  public void setClipData(ClipData paramClipData)
  {
    this.target.setClipData(paramClipData);
  }
  
  public Intent setComponent(ComponentName paramComponentName)
  {
    this.target.setComponent(paramComponentName);
    return this;
  }
  
  public Intent setData(Uri paramUri)
  {
    this.target.setData(paramUri);
    return this;
  }
  
  public Intent setDataAndNormalize(Uri paramUri)
  {
    this.target.setDataAndNormalize(paramUri);
    return this;
  }
  
  public Intent setDataAndType(Uri paramUri, String paramString)
  {
    this.target.setDataAndType(paramUri, paramString);
    return this;
  }
  
  public Intent setDataAndTypeAndNormalize(Uri paramUri, String paramString)
  {
    this.target.setDataAndTypeAndNormalize(paramUri, paramString);
    return this;
  }
  
  public void setExtrasClassLoader(ClassLoader paramClassLoader)
  {
    this.target.setExtrasClassLoader(paramClassLoader);
  }
  
  public Intent setFlags(int paramInt)
  {
    this.target.setFlags(paramInt);
    return this;
  }
  
  public Intent setPackage(String paramString)
  {
    this.target.setPackage(paramString);
    return this;
  }
  
  /**
   * The selector is stored on target. Its own extras are not guarded by this wrapper.
   */
  public void setSelector(Intent paramIntent)
  {
    this.target.setSelector(paramIntent);
  }
  
  public void setSourceBounds(Rect paramRect)
  {
    this.target.setSourceBounds(paramRect);
  }
  
  public Intent setType(String paramString)
  {
    this.target.setType(paramString);
    return this;
  }
  
  public Intent setTypeAndNormalize(String paramString)
  {
    this.target.setTypeAndNormalize(paramString);
    return this;
  }

  /**
   * Text and URI forms describe target, so logs show the wrapped content rather than the empty
   * inherited fields.
   */
  public String toString()
  {
      return this.target.toString();
  }

  public String toURI()
  {
      return this.target.toURI();
  }

  public String toUri(int i)
  {
      return this.target.toUri(i);
  }
  
  /**
   * Writes target's content. The receiving side rebuilds an ordinary Intent through
   * Intent.CREATOR, without this wrapper or its guards.
   */
  public void writeToParcel(Parcel paramParcel, int paramInt)
  {
    this.target.writeToParcel(paramParcel, paramInt);
  }

  public String resolveType(ContentResolver contentResolver)
    {
        return this.target.resolveType(contentResolver);
    }
    
  public Intent setClassName(String packageName, String className) 
  {
    this.target.setClassName(packageName, className);
    return this;
  }
  
  /**
   * The remaining putExtra overloads keep the same contract: log under the SecureIntent tag and
   * return this.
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
   * Putting a bundle can unparcel it, so a bundle whose contents cannot be read is logged here
   * instead of thrown.
   */
  public Intent putExtras(Bundle extras) {
    try {
      this.target.putExtras(extras);
    } catch (Throwable e) {
      VLog.w("SecureIntent", "error in bundle: ", e);
    }
    return this;
  }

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
  
  public Intent putExtra(String key, CharSequence value) {
	  try {
	      this.target.putExtra(key, value);
	    } catch (Throwable e) {
	      VLog.w("SecureIntent", "error in bundle: ", e);
	    }
	    return this;  
  }
  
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
  
  public Intent putExtra(String key, CharSequence[] value) {
	  try {
	      this.target.putExtra(key, value);
	    } catch (Throwable e) {
	      VLog.w("SecureIntent", "error in bundle: ", e);
	    }
	    return this;  
  }
  
  public Intent putExtra(String key, Bundle value) {
	  try {
	      this.target.putExtra(key, value);
	    } catch (Throwable e) {
	      VLog.w("SecureIntent", "error in bundle: ", e);
	    }
	    return this;  
  }
  
}
