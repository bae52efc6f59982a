package com.jetbrains.gateway.thirdParty

import com.jetbrains.gateway.api.GatewayConnector

/**
 * Base of the connectors that offer to install the plug-in of another remote-development
 * provider; they are listed under their own header, after the built-in connectors.
 */
abstract class InstallPluginConnectorBase : GatewayConnector
