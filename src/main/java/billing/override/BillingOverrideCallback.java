/*
 * Binder stub for the billing override service's one-way reply: transaction code 1 carries a
 * single int response code, which is checked for leftover parcel data and then handed to the
 * wrapped u3_2 callback.
 */
package billing.override;

import android.os.BadParcelableException;
import android.os.Parcel;

import com.google.android.gms.internal.play_billing.u3_2;

import app.text.TextFormatter;

public final class BillingOverrideCallback extends com.google.android.gms.internal.play_billing.e_2 {
   public final u3_2 callback;

   public BillingOverrideCallback(u3_2 callback) {
      super("com.google.android.apps.play.billingtestcompanion.aidl.IBillingOverrideServiceCallback", 0);
      this.callback = callback;
   }

   @Override
   public final boolean H0(Parcel parcel, int code) {
      // Any other transaction code returns false without reading the parcel.
      if (code == 1) {
         int responseCode = parcel.readInt();
         int ignored = com.google.android.gms.internal.play_billing.f.a;
         // Bytes left after the int mean the reply holds more than this code expects, so the
         // parcel is rejected instead of being delivered.
         int dataAvail = parcel.dataAvail();
         if (dataAvail > 0) {
            throw new BadParcelableException(
                  TextFormatter.concat("Parcel data not fully consumed, unread size: ", dataAvail));
         }
         this.callback.a(responseCode);
         return true;
      }
      return false;
   }
}
