/*
 * Prints the loaded profile's description and the host these launch arguments select.
 */
@file:JvmName("ClientProfileKt")

package com.obnoria.launch

fun main(args: Array<String>) {
  val profile = ClientProfile.current
  println(profile.describe())
  println("host for these arguments: ${ClientProfile.resolveHost(args, profile)}")
}
