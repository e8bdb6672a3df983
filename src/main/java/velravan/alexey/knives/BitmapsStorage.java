/*
 * Reports bitmap memory to the Dalvik runtime's external-allocation accounting by reaching its
 * VMRuntime singleton through reflection. The inner helper looks up the singleton and its two
 * tracking methods once, when it is constructed. If any lookup fails, it nulls all three
 * references, so every later call just returns false. hackBitmap works out a bitmap's pixel byte
 * count and reports it as freed.
 */
package velravan.alexey.knives;

import android.graphics.Bitmap;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BitmapsStorage {

	private VMRuntimeHack runtime = new VMRuntimeHack();
	
	public void hackBitmap(Bitmap bitmap) {
		// Byte count is row bytes times rows; e.g. 400 row bytes × 300 rows reports 120000 bytes
		// as freed. A null bitmap reports nothing.
		if(bitmap!=null) runtime.trackFree(bitmap.getRowBytes() * bitmap.getHeight());
	}

	class VMRuntimeHack {
		private Object runtime = null;
		private Method trackAllocation = null;
		private Method trackFree = null;
		

		public VMRuntimeHack() {
			boolean success = false;
			try {
				Class<?> cl = Class.forName("dalvik.system.VMRuntime");
				Method getRt = cl.getMethod("getRuntime");
				runtime = getRt.invoke(null);
				
				trackAllocation = cl.getMethod("trackExternalAllocation", long.class);
				trackFree = cl.getMethod("trackExternalFree", long.class);

				success = true;
			} catch (ClassNotFoundException | SecurityException
					| NoSuchMethodException | IllegalArgumentException
					| IllegalAccessException | InvocationTargetException e) {
			}

			// All three references are cleared together, so a lookup that failed partway never
			// leaves a runtime object paired with a missing method.
			if (!success) {
				Log.i("VMRuntime hack", "VMRuntime hack does not work!");
				runtime = null;
				trackAllocation = null;
				trackFree = null;
			}
		}

		public boolean trackAlloc(long size) {
			// A null runtime marks the failed lookup from the constructor, and the call is then a
			// no-op.
			if (runtime == null)
				return false;
			Object res;
			try {
				res = this.trackAllocation.invoke(runtime, size);
			} catch (IllegalArgumentException | IllegalAccessException
					| InvocationTargetException e) {
				return false;
			}
			// A Boolean result is passed through. A void method yields null from invoke, which is
			// not a Boolean, so the call then counts as a success.
			if (res instanceof Boolean) {
				return (Boolean) res;
			}
			return true;
		}

		public boolean trackFree(long size) {
			if (runtime == null)
				return false;
			Object res;
			try {
				res = this.trackFree.invoke(runtime, size);
			} catch (IllegalArgumentException | IllegalAccessException
					| InvocationTargetException e) {
				return false;
			}
			if (res instanceof Boolean) {
				return (Boolean) res;
			}
			return true;
		}
	}

}
