package com.renlelia.qixin.ui;

import com.renlelia.qixin.service.Version;

/**
 * Told when the server offers a newer version of the app.
 */
public interface IOnHasNewAppVersionListener {

    void onHasNewAppVersion(Version version);
}
