// Stand-in for TedBottomPicker (gun0912.tedbottompicker): a window-less support fragment that,
// once shown, asks the system for one image (ACTION_GET_CONTENT, type image/*), reports the
// returned content Uri to the OnImageSelectedListener on the main thread, and removes itself.
// The host activity's onActivityResult must call super so that the result reaches the fragment.
package gun0912.tedbottompicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class TedBottomPicker extends Fragment {

    private static final int REQUEST_IMAGE = 1;

    public interface OnImageSelectedListener {
        void onImageSelected(Uri uri);
    }

    private OnImageSelectedListener listener;

    public void show(FragmentManager fragmentManager) {
        fragmentManager.beginTransaction().add(this, "TedBottomPicker").commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_IMAGE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_IMAGE) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null && listener != null) {
            listener.onImageSelected(data.getData());
        }
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    public static class Builder {
        private OnImageSelectedListener listener;

        public Builder(Context context) {
        }

        public Builder setOnImageSelectedListener(OnImageSelectedListener listener) {
            this.listener = listener;
            return this;
        }

        public TedBottomPicker create() {
            TedBottomPicker picker = new TedBottomPicker();
            picker.listener = listener;
            return picker;
        }
    }
}
