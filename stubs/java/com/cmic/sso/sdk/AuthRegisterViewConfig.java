// Stand-in for China Mobile's SSO SDK class (vendor-only): an extra view for the authorisation page.
package com.cmic.sso.sdk;

public class AuthRegisterViewConfig {
}
