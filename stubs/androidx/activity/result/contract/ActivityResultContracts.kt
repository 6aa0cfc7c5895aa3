// Stand-in for androidx.activity.result.contract.ActivityResultContracts: the permission request
// contract that ComponentActivity.registerForActivityResult takes.
package androidx.activity.result.contract

object ActivityResultContracts {
    class RequestMultiplePermissions
}
