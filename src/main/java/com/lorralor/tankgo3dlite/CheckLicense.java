/*
 * Subclasses the SDK's ForwardActivity and returns UnityActivity as its target activity class.
 */
package com.lorralor.tankgo3dlite;

import net.emome.hamiapps.sdk.ForwardActivity;

/**
 * Rawtypes suppression is needed because getTargetActivity returns the raw Class type.
 */
@SuppressWarnings("rawtypes")
public class CheckLicense extends ForwardActivity {  
    @SuppressWarnings("unchecked")
    @Override
    public Class getTargetActivity() {  
        return UnityActivity.class;
    }  
}
