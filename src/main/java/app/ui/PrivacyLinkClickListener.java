/*
 * Opens a privacy notice link through ACTION_VIEW: the public URL for type 0 and a mailto: URI for
 * the contact email for any other type. If no app can handle the intent, startActivity throws
 * ActivityNotFoundException and the user sees a toast instead of a crash.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.PrivacyNotice;

public final class PrivacyLinkClickListener implements View.OnClickListener {
    public final int type;
    public final MainActivity activity;
    public final PrivacyNotice notice;
    public PrivacyLinkClickListener(MainActivity main, PrivacyNotice notice, int i) {
        this.type = i;
        this.activity = main;
        this.notice = notice;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                String str = notice.publicUrl;
                try {
                    // Uri.parse does not validate its input, so a malformed link fails, if at all,
                    // inside startActivity. Any exception there leads to the same toast.
                    this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(str)));
                } catch (Exception e) {
                    this.activity.showToast("이 링크를 열 앱이 없습니다.");
                }
                break;
            default:
                String str2 = "mailto:" + notice.contactEmail;
                try {
                    this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(str2)));
                } catch (Exception e2) {
                    this.activity.showToast("이 링크를 열 앱이 없습니다.");
                }
                break;
        }
    }
}
