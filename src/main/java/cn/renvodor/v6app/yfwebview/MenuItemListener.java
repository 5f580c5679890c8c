package cn.renvodor.v6app.yfwebview;

/**
 * Receives the label of the tapped item exactly as shown in the sheet.
 */
interface MenuItemListener {
    /**
     * 选中某个菜单项
     * @param menuItem 菜单名称
     */
    void onItemSelected(String menuItem);
}
