/*
 * Builds a searchable item browser from species drop tables. The constructor reads the drops
 * entries from TropiIndex and groups them by item id into ItemEntry records, sorted by translated
 * name. Typing in the search box refilters those records into filteredItems and scrolls the list
 * back to the top. Clicking a left-panel row sets selectedItem, and the right panel then lists
 * each species that drops it, with quantity and percentage. Panel geometry is computed in
 * method_25426 and shared by the drawing, click and scroll handlers, so those handlers rely on it
 * having run first.
 */
package com.telvaza.client.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.telvaza.data.TropiIndex;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_7923;

public class ItemSearchScreen extends class_437 {

    private final class_437 parent;

    private class_342 searchBox;
    private class_4185 btnClose;

    /**
     * Panel geometry in screen pixels, all derived in method_25426 from the window size and GUI
     * scale: left is the item list, right the detail view.
     */
    private int mainX, mainY, mainW, mainH;
    private int leftX, leftY, leftW, leftH;
    private int rightX, rightY, rightW, rightH;
    private int pad;

    /**
     * Pixel offsets into each panel's content, where 0 means the top; scrolling keeps them between
     * 0 and the matching max value.
     */
    private int leftScrollY = 0;
    private int rightScrollY = 0;
    /**
     * Largest useful offset, content height minus panel height and never below 0; recomputed while
     * searching and drawing.
     */
    private int leftMaxScroll = 0;
    private int rightMaxScroll = 0;

    /**
     * allItems is filled once in the constructor; filteredItems is replaced with a new list, never
     * edited in place, by layout and by each search.
     */
    private List<ItemEntry> allItems = new ArrayList<>();
    private List<ItemEntry> filteredItems = new ArrayList<>();
    /**
     * Compared by identity, which still works after refiltering because filtered lists hold the
     * same objects as allItems.
     */
    private ItemEntry selectedItem = null;

    /**
     * Rows repeat every 28 + 2 = 30 px, and both the scroll limits and the click hit test divide
     * by this pitch.
     */
    private static final int ITEM_HEIGHT = 28;
    private static final int ITEM_GAP = 2;

    public ItemSearchScreen(class_437 parent) {
        super(class_2561.method_43471("screen.telvaza.items.title"));
        this.parent = parent;
        // Drop data is loaded once per instance; reruns of method_25426 only copy allItems again.
        loadAllItems();
    }

    @Override
    protected void method_25426() {
        // The GUI scale is rounded and kept at 1 or more, then picks the padding and width ratio;
        // scale 2 gives pad 8 and ratio 0.54.
        int scale = (int) Math.max(1L, Math.round(this.field_22787.method_22683().method_4495()));
        this.pad = Math.max(6, 6 + (scale - 1) * 2);
        int usableW = this.field_22789 - this.pad * 2;
        int usableH = this.field_22790 - this.pad * 2;
        float mainRatio = scale == 1 ? 0.62F : (scale == 2 ? 0.54F : (scale == 3 ? 0.46F : 0.42F));
        int targetMain = (int) (usableW * mainRatio);
        // On a 960x540 area at scale 2, usableW 944 gives a target of 509, which stays inside
        // 380..720; usableH 524 gives idealH 393, so the panel is 509x393 at 225,73.
        this.mainW = Math.max(380, Math.min(targetMain, 720));
        int maxH = Math.min(usableH, 640);
        int minH = 320;
        // Height aims for 75% of the usable space within 320..640; if usable height is below 320,
        // maxH falls under minH and mainH stays at 320.
        int idealH = Math.min(maxH, Math.max(minH, (int) (usableH * 0.75F)));
        this.mainH = Math.max(minH, Math.min(idealH, maxH));
        this.mainX = (this.field_22789 - this.mainW) / 2;
        this.mainY = (this.field_22790 - this.mainH) / 2;

        // The list takes 32% of the width, and 105 px of height go to the title, search and button
        // strips; with mainW 509 and mainH 393 this gives leftW 162, leftH 288 and rightW 292.
        this.leftW = (int) (mainW * 0.32f);
        this.leftH = mainH - 105;
        this.leftX = mainX + 25;
        this.leftY = mainY + 62;

        this.rightW = mainW - leftW - 55;
        this.rightH = leftH;
        this.rightX = leftX + leftW + 12;
        this.rightY = leftY;

        // The box spans the inner width just under the title; method_1880 gets 64, and method_1863
        // gets the callback that reruns the filter on each change.
        this.searchBox = new class_342(this.field_22793, this.mainX + 23, this.mainY + 28, this.mainW - 48, 20, class_2561.method_43471("screen.telvaza.items.search"));
        this.searchBox.method_1880(64);
        this.searchBox.method_1863(s -> this.onSearchChanged());
        this.method_37063(this.searchBox);

        // Anchored to the bottom-right corner of the main panel; its action calls method_25419,
        // which brings the parent back.
        this.btnClose = class_4185.method_46430(class_5244.field_24334, b -> this.method_25419())
                .method_46434(this.mainX + this.mainW - 82, this.mainY + this.mainH - 32, 70, 20)
                .method_46431();
        this.method_37063(this.btnClose);

        // The full list is restored each time layout runs, matching the freshly created search
        // box.
        this.filteredItems = new ArrayList<>(allItems);

        TelvaZaCommons.noBlurNoMipmap(TelvaZaCommons.TEX_MAIN_HOME);
    }

    /**
     * Collects every species drop entry into one map from item id to droppers, then turns each map
     * entry into an ItemEntry.
     */
    private void loadAllItems() {
        Map<String, List<DropInfo>> itemToDroppers = new HashMap<>();

        for (String speciesId : TropiIndex.INSTANCE.speciesIds()) {
            TropiIndex.INSTANCE.getSpecies(speciesId).ifPresent(json -> {
                // Species without a drops object or an entries array add nothing; non-object
                // entries and entries with an absent or empty item are skipped.
                if (!json.has("drops") || !json.get("drops").isJsonObject()) {
                    return;
                }

                JsonObject drops = json.getAsJsonObject("drops");
                if (!drops.has("entries") || !drops.get("entries").isJsonArray()) {
                    return;
                }

                JsonArray entries = drops.getAsJsonArray("entries");
                for (JsonElement el : entries) {
                    if (!el.isJsonObject()) {
                        continue;
                    }
                    JsonObject dropEntry = el.getAsJsonObject();

                    String itemId = dropEntry.has("item") ? dropEntry.get("item").getAsString() : "";
                    if (itemId.isEmpty()) {
                        continue;
                    }

                    // quantityRange is kept as text and takes precedence over the numeric
                    // quantity; with neither present, the quantity shows as 1.
                    String qty = "1";
                    if (dropEntry.has("quantityRange")) {
                        qty = dropEntry.get("quantityRange").getAsString();
                    } else if (dropEntry.has("quantity")) {
                        qty = String.valueOf(dropEntry.get("quantity").getAsInt());
                    }

                    // A percentage that is missing or fails to parse counts as 100.
                    double percentage = 100.0;
                    if (dropEntry.has("percentage")) {
                        try {
                            percentage = dropEntry.get("percentage").getAsDouble();
                        } catch (Exception ignored) {}
                    }

                    DropInfo dropInfo = new DropInfo(speciesId, qty, percentage);
                    // Groups drops by item id, so an item dropped by three species ends up with
                    // three DropInfo entries in species iteration order.
                    itemToDroppers.computeIfAbsent(itemId, k -> new ArrayList<>()).add(dropInfo);
                }
            });
        }

        for (Map.Entry<String, List<DropInfo>> entry : itemToDroppers.entrySet()) {
            this.allItems.add(new ItemEntry(entry.getKey(), entry.getValue()));
        }

        // Sorted by translated display name, so the order follows the active language.
        this.allItems.sort(Comparator.comparing(i -> TelvaZaCommons.translateItemId(i.itemId)));
    }

    private void onSearchChanged() {
        // Case and surrounding spaces are dropped first; an empty query brings back a full copy of
        // allItems.
        String query = this.searchBox.method_1882().toLowerCase(Locale.ROOT).trim();
        if (query.isEmpty()) {
            this.filteredItems = new ArrayList<>(allItems);
        } else {
            // The query and each candidate go through the same normalize step, so "pao de" matches
            // "Pão de Queijo"; the raw id is matched as well.
            String normalized = normalize(query);
            this.filteredItems = allItems.stream()
                    .filter(item -> {
                        String itemName = normalize(TelvaZaCommons.translateItemId(item.itemId));
                        String itemId = normalize(item.itemId);
                        return itemName.contains(normalized) || itemId.contains(normalized);
                    })
                    .collect(Collectors.toList());
        }
        // The list scrolls back to the top, and the limit uses the new count: 20 matches give
        // 20*30 - 288 = 312 when leftH is 288.
        this.leftScrollY = 0;
        this.leftMaxScroll = Math.max(0, filteredItems.size() * (ITEM_HEIGHT + ITEM_GAP) - leftH);
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, the \p{M}+ pattern
     * strips the marks, and then case and every space are removed.
     */
    private String normalize(String s) {
        String nf = Normalizer.normalize(s, Normalizer.Form.NFD);
        return nf.replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).replace(" ", "");
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // Blending is enabled and the shader color set to opaque white so the translucent row
        // colors and the texture draw with their own alpha.
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        // Passing the panel size as the texture size stretches the whole texture over exactly
        // mainW x mainH.
        g.method_25290(TelvaZaCommons.TEX_MAIN, this.mainX, this.mainY, 0, 0, this.mainW, this.mainH, this.mainW, this.mainH);

        int titleX = this.mainX + 50;
        int titleY = this.mainY + 11;
        g.method_51439(this.field_22793, this.field_22785, titleX, titleY, 0xFFFFFF, false);

        // Widgets are drawn by super after the background and title, and both panels go on top of
        // them.
        super.method_25394(g, mouseX, mouseY, delta);

        renderLeftPanel(g, mouseX, mouseY);
        renderRightPanel(g, mouseX, mouseY);
    }

    private void renderLeftPanel(class_332 g, int mouseX, int mouseY) {
        // method_44379 gets the panel rectangle and method_44380 closes it after the loop, so rows
        // crossing an edge are cut off there; the two calls must stay paired.
        g.method_44379(this.leftX, this.leftY, this.leftX + this.leftW, this.leftY + this.leftH);

        int y = this.leftY - this.leftScrollY;
        for (ItemEntry item : filteredItems) {
            // Rows wholly outside the panel are not drawn but still advance y, which keeps every
            // later row at its scrolled position.
            if (y + ITEM_HEIGHT < this.leftY || y > this.leftY + this.leftH) {
                y += ITEM_HEIGHT + ITEM_GAP;
                continue;
            }

            boolean hovered = mouseX >= this.leftX && mouseX < this.leftX + this.leftW && mouseY >= y && mouseY < y + ITEM_HEIGHT;
            boolean selected = item == selectedItem;
            // Selected takes precedence over hovered; colors are ARGB, and the low alpha keeps
            // plain rows translucent.
            int bgColor = selected ? 0xAAA25FD9 : (hovered ? 0x66444444 : 0x33222222);

            g.method_25294(this.leftX, y, this.leftX + this.leftW, y + ITEM_HEIGHT, bgColor);
            // Only plain rows get the faint 1 px line along their bottom edge.
            if (!selected && !hovered) {
                g.method_25294(this.leftX, y + ITEM_HEIGHT - 1, this.leftX + this.leftW, y + ITEM_HEIGHT, 0x33FFFFFF);
            }

            class_1799 stack = getItemStack(item.itemId);
            if (!stack.method_7960()) {
                g.method_51427(stack, this.leftX + 4, y + 6);
            }

            String displayName = TelvaZaCommons.translateItemId(item.itemId);
            int nameX = this.leftX + 28;
            int nameY = y + 10;
            g.method_51433(this.field_22793, displayName, nameX, nameY, 0xFFFFFF, false);

            y += ITEM_HEIGHT + ITEM_GAP;
        }

        g.method_44380();

        // Recomputed every frame so the limit follows the current filtered list and leftH.
        leftMaxScroll = Math.max(0, filteredItems.size() * (ITEM_HEIGHT + ITEM_GAP) - leftH);
    }

    private void renderRightPanel(class_332 g, int mouseX, int mouseY) {
        // With nothing selected, only a centered hint is drawn, with no clipping and no update to
        // rightMaxScroll.
        if (selectedItem == null) {
            String msg = class_2561.method_43471("screen.telvaza.items.select_item").getString();
            int msgW = this.field_22793.method_1727(msg);
            g.method_51433(this.field_22793, msg, this.rightX + (this.rightW - msgW) / 2, this.rightY + 20, 0xAAAAAA, false);
            return;
        }

        g.method_44379(this.rightX, this.rightY, this.rightX + this.rightW, this.rightY + this.rightH);

        int y = this.rightY - this.rightScrollY + 12;

        class_1799 stack = getItemStack(selectedItem.itemId);
        if (!stack.method_7960()) {
            g.method_51427(stack, this.rightX + 12, y - 4);
        }
        String itemName = TelvaZaCommons.translateItemId(selectedItem.itemId);
        g.method_51433(this.field_22793, itemName, this.rightX + 36, y, 0xFFFFFF, false);
        y += 20;

        g.method_25294(this.rightX + 8, y, this.rightX + this.rightW - 8, y + 1, 0x66FFFFFF);
        y += 8;

        String droppedBy = class_2561.method_43469("screen.telvaza.items.dropped_by", selectedItem.droppers.size()).getString();
        g.method_51433(this.field_22793, droppedBy, this.rightX + 12, y, 0xCCCCCC, false);
        y += 20;

        // Each dropper advances y by 14 + 12 + 18 + 6 = 50 px, the per-entry height that
        // contentHeight assumes.
        for (DropInfo drop : selectedItem.droppers) {
            String speciesName = TelvaZaCommons.translateSpeciesId(drop.speciesId);
            g.method_51433(this.field_22793, "• " + speciesName, this.rightX + 16, y, 0xFFFFFF, false);
            y += 14;

            String qtyText = class_2561.method_43469("screen.telvaza.items.quantity", drop.quantity).getString();
            g.method_51433(this.field_22793, "  " + qtyText, this.rightX + 20, y, 0xAAAA55, false);
            y += 12;

            // One decimal is shown, so 12.345 becomes 12.3; String.format uses the default locale,
            // so the separator may be a comma.
            String pctText = class_2561.method_43469("screen.telvaza.items.percentage", String.format("%.1f", drop.percentage)).getString();
            g.method_51433(this.field_22793, "  " + pctText, this.rightX + 20, y, 0x55AAFF, false);
            y += 18;

            g.method_25294(this.rightX + 16, y, this.rightX + this.rightW - 16, y + 1, 0x33FFFFFF);
            y += 6;
        }

        g.method_44380();

        // For example, 5 droppers give 330 px, so with rightH 288 the panel can scroll up to 42
        // px.
        int contentHeight = 80 + selectedItem.droppers.size() * 50;
        rightMaxScroll = Math.max(0, contentHeight - rightH);
    }

    /**
     * Returns class_1799.field_8037 when the id does not parse, or when the lookup yields null or
     * class_1802.field_8162; callers draw an icon only when method_7960 is false.
     */
    private class_1799 getItemStack(String itemId) {
        class_2960 rl = class_2960.method_12829(itemId);
        if (rl == null) return class_1799.field_8037;
        class_1792 item = class_7923.field_41178.method_10223(rl);
        if (item == null || item == class_1802.field_8162) return class_1799.field_8037;
        return new class_1799(item);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (mx >= this.leftX && mx < this.leftX + this.leftW && my >= this.leftY && my < this.leftY + this.leftH) {
            // Converts the click into content space and divides by the 30 px pitch, so a click 65
            // px into the content picks index 2.
            int relY = (int) (my - this.leftY + leftScrollY);
            int index = relY / (ITEM_HEIGHT + ITEM_GAP);
            if (index >= 0 && index < filteredItems.size()) {
                this.selectedItem = filteredItems.get(index);
                // The detail view starts at its top for each new selection.
                this.rightScrollY = 0;
                return true;
            }
        }

        // Clicks outside the list or below its last row go to super, so the search box and the
        // button still receive them.
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double hScroll, double vScroll) {
        // The vertical delta is used; the horizontal one is used only when the vertical delta is
        // zero.
        double delta = vScroll != 0D ? vScroll : hScroll;

        if (mx >= this.leftX && mx < this.leftX + this.leftW && my >= this.leftY && my < this.leftY + this.leftH) {
            // Each unit of delta moves the list 20 px, and a delta of 1 moves it toward the top;
            // method_15340 receives the bounds 0 and leftMaxScroll.
            this.leftScrollY = class_3532.method_15340(this.leftScrollY - (int)(delta * 20), 0, this.leftMaxScroll);
            return true;
        }

        if (mx >= this.rightX && mx < this.rightX + this.rightW && my >= this.rightY && my < this.rightY + this.rightH) {
            this.rightScrollY = class_3532.method_15340(this.rightScrollY - (int)(delta * 20), 0, this.rightMaxScroll);
            return true;
        }

        return super.method_25401(mx, my, hScroll, vScroll);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Swallow Enter and keypad Enter while the search box has focus
        if (this.searchBox.method_25370() && (keyCode == 257 || keyCode == 335)) {
            // Returning true here keeps the key from reaching super.
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419() {
        // Shows the stored parent again through field_22787.method_1507.
        this.field_22787.method_1507(this.parent);
    }

    public boolean method_25421() {
        return false;
    }

    /**
     * The body is empty, so this hook draws nothing; the panel texture comes from method_25394.
     */
    public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float delta) {
    }

    /**
     * One list row: an item id and every species entry that drops it; droppers is the list built
     * in loadAllItems' map.
     */
    private static class ItemEntry {
        final String itemId;
        final List<DropInfo> droppers;

        ItemEntry(String itemId, List<DropInfo> droppers) {
            this.itemId = itemId;
            this.droppers = droppers;
        }
    }

    /**
     * quantity is display text, either a range string or a number; percentage defaults to 100 when
     * it is absent or unreadable.
     */
    private static class DropInfo {
        final String speciesId;
        final String quantity;
        final double percentage;

        DropInfo(String speciesId, String quantity, double percentage) {
            this.speciesId = speciesId;
            this.quantity = quantity;
            this.percentage = percentage;
        }
    }
}
