package com.nokia.mid.ui;

/**
 * Stand-in for the phone maker's device-control API (the display backlight). There is no
 * backlight here: the level asked for is kept and shown on the console.
 */
public class DeviceControl {
   private static int level = -1;

   private DeviceControl() {
   }

   /**
    * No range check here, unlike Nokia's own DeviceControl, which throws IllegalArgumentException
    * for a light or level out of range.
    */
   public static void setLights(int num, int level) {
      if(level != DeviceControl.level) {
         DeviceControl.level = level;
         System.out.println("backlight " + num + ": " + level + "%");
      }
   }
}
