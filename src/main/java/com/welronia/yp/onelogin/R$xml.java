package com.welronia.yp.onelogin;

/**
 * Each xml resource id must match the packaged resource table.
 */
public final class R$xml {
		public static final int network_security_config = 2131820545;

}
