package app.login.auth;

import app.onepass.OnePassLog;

/**
 * The login classes' log calls: the same as OnePassLog's.
 */
public class Logger extends OnePassLog {
}
