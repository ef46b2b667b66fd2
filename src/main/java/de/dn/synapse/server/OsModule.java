/*
 * Supplies the desktop's browser resources to JSD: when JSD calls register, the module hands the
 * context the paths of the stylesheets and scripts under the client package, and it identifies
 * itself as jsd.os with order value 200.
 */
package de.dn.synapse.server;

import de.dn.jsd.api.registry.JsdModule;
import de.dn.jsd.api.registry.ModuleContext;

/**
 * Registriert die Client-Ressourcen des Desktops (Skripte und Stylesheets) bei JSD.
 */
public final class OsModule implements JsdModule {

	@Override
	public String moduleId() {
		return "jsd.os";
	}

	@Override
	public int order() {
		return 200;
	}

	@Override
	public void register(ModuleContext context) {
		context.addStylesheet("/de/dn/synapse/client/vendor/xterm.css");
		// The xterm stylesheet, script and fit addon are passed before any synapse script, so
		// moving a synapse script above them changes the sequence in which the context receives
		// the paths.
		context.addClientModule("/de/dn/synapse/client/vendor/xterm.js");
		context.addClientModule("/de/dn/synapse/client/vendor/xterm-addon-fit.js");
		context.addStylesheet("/de/dn/synapse/client/synapse.css");
		context.addStylesheet("/de/dn/synapse/client/synapse-ui.css");
		context.addClientModule("/de/dn/synapse/client/synapse-theme.js");
		context.addClientModule("/de/dn/synapse/client/synapse-shell.js");
		context.addClientModule("/de/dn/synapse/client/synapse.js");
		context.addClientModule("/de/dn/synapse/client/synapse-blockfall.js");
		context.addClientModule("/de/dn/synapse/client/synapse-canvas.js");
		context.addClientModule("/de/dn/synapse/client/synapse-app-offer.js");
		context.addClientModule("/de/dn/synapse/client/synapse-dnd.js");
		context.addClientModule("/de/dn/synapse/client/synapse-security.js");
		context.addClientModule("/de/dn/synapse/client/synapse-libs.js");
	}
}
