package applet

// Applet
typealias Applet = java.applet.Applet
