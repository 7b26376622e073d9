/*
 * Writes keyed entries into a Parcel, each framed as a size int, a key int and a payload, and
 * finds such frames again by key. writeKey opens a frame with a zero size and back-patches the
 * previous frame's size from its saved offset. seekKey walks frames forward from readPos.
 * createNested returns a child with a deeper indent over a sub-range, sharing the three caches.
 */
package parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import cache.CacheMap;
import text.StringUtils;

public final class ParcelKeyWriter extends ParcelBase
{
  public final Parcel parcel;
  public final int startPos;
  public final int endPos;
  public final String indent;
  /**
   * Start of the next frame seekKey will read; it begins at startPos.
   */
  public int readPos;
  public final SparseIntArray offsets = new SparseIntArray();
  
  public int currentKey = -1;
  /**
   * Key of the frame seekKey read last, -1 before any read.
   */
  public int entryKey = -1;
  
  public ParcelKeyWriter(Parcel parcel)
  {
    this(parcel, parcel.dataPosition(), parcel.dataSize(), "", 
    		new CacheMap(), new CacheMap(), new CacheMap());
  }
  
  public ParcelKeyWriter(Parcel parcel, int startPos, int endPos, String indent, CacheMap readCache, CacheMap writeCache, CacheMap classCache)
  {
    super(readCache, writeCache, classCache);
    this.parcel = parcel;
    this.startPos = startPos;
    this.endPos = endPos;
    this.readPos = startPos;
    this.indent = indent;
  }
  
  @Override
  public final ParcelKeyWriter createNested()
  {
    Parcel parcel = this.parcel;
    int pos1 = parcel.dataPosition();
    // The child ends where the last frame read ended, or at endPos if nothing has been read yet.
    int pos2 = readPos == startPos ? endPos : readPos;
    String indent = StringUtils.concat(new StringBuilder(), this.indent, "  ");
    return new ParcelKeyWriter(parcel, pos1, pos2, indent, readCache, writeCache, classCache);
  }
  
  @Override
  public final boolean seekKey(int targetKey)
  {
    while (readPos < endPos) {
      if (entryKey == targetKey) return true;
      // Keys compare as decimal strings: entry 3 against target 12 gives "3" > "12", so the result
      // is false.
      if (String.valueOf(entryKey).compareTo(String.valueOf(targetKey)) > 0)
        return false;
      
      final int pos = this.readPos;
      parcel.setDataPosition(pos);
      final int size = parcel.readInt();
      final int key = parcel.readInt();
      this.entryKey = key;
      
      this.readPos += size;
    }
    return this.entryKey == targetKey;
  }

  @Override
  public final void writeKey(int key)
  {
	  final int oldkey = this.currentKey;
	  final SparseIntArray offsets = this.offsets;
	  final Parcel parcel = this.parcel;
	  // Example: for a frame opened at 100, with the data position now at 140, 40 is written at
	  // 100, a size that includes the frame's header. Negative keys, such as the starting -1,
	  // never get their size patched.
	  if (oldkey >= 0) {
		  final int oldpos = offsets.get(oldkey);
		  final int pos = parcel.dataPosition();
		  parcel.setDataPosition(oldpos);
		  parcel.writeInt(pos - oldpos);
		  parcel.setDataPosition(pos);
	  }
	  this.currentKey = key;
	  offsets.put(key, parcel.dataPosition());
	  parcel.writeInt(0);
	  parcel.writeInt(key);
  }
}
