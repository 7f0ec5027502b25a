// Stand-in for code-scanner's CodeScanner (com.budiyev.android.codescanner): the app only
// declares a field of this type and never uses it.
package com.budiyev.android.codescanner;

public class CodeScanner {
}
