package net.telmevik.reynolds.plugins

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin()
class StartupLoggerPlugin : Plugin()
