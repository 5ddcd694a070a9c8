// Stand-in for the update service's UpdateResponse: details of an available update. The app only
// passes it on to UmengUpdateAgent.showUpdateDialog.
package com.umeng.update;

public class UpdateResponse {
}
