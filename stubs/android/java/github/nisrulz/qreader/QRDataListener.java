// Stand-in for QREader's QRDataListener (github.nisrulz.qreader): receives the text of each
// detected QR code, on the reader's background thread.
package github.nisrulz.qreader;

public interface QRDataListener {

    void onDetected(String data);
}
