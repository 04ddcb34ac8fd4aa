package com.welvino.datasimswitcher;

interface IRootSimService {
    String getDisplayName();

    // Null means the switch failed.
    String switchDataSim();
}
