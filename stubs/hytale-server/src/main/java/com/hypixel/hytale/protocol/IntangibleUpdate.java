// Stand-in for the Hytale game server (not the real API): a component update without data.
package com.hypixel.hytale.protocol;

public class IntangibleUpdate extends ComponentUpdate { }
