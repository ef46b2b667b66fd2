package de.dn.synapse.net.dhcp;

import de.dn.synapse.kernel.RestartPolicy;
import de.dn.synapse.kernel.ServiceDefinition;
import de.dn.synapse.module.ModuleContext;
import de.dn.synapse.module.SynapseModule;
import de.dn.synapse.server.apps.DhcpApp;

/** Der modulare Beitrag des DHCP-Servers. */
public final class DhcpModule implements SynapseModule {

	@Override
	public void start(ModuleContext context) {
		// The registry defaults are put in place before the service that reads them is defined.
		DhcpService.defaults(context.kernel().registry());
		context.service(new ServiceDefinition("dhcp",
				"DHCP-Server: vergibt IP-Adressen (nur in eigenen Netzen einschalten)",
				DhcpService::new, false, RestartPolicy.ON_FAILURE));
		context.installApp(new DhcpApp());
	}
}
