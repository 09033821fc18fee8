/*
 * Exposes the app's custom permission name as a compile-time constant.
 */
package me.talredex.jinhuobao;

public final class Manifest
{
  public static final class permission
  {
    public static final String jinhuobao = "getui.permission.GetuiService.me.talredex.jinhuobao";
  }
}
