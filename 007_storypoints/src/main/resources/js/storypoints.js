// Writes the chosen story points into the referenced number field of the same form.
document.addEventListener("change", function (e) {
    var select = e.target;
    if (!select.classList || !select.classList.contains("storypoints-select")) {
        return;
    }
    var target = document.getElementsByName(select.getAttribute("data-cf-reference"))[0];
    var chosen = select.options[select.selectedIndex];
    if (!target || !chosen) {
        return;
    }
    var points = chosen.getAttribute("data-points") || "";
    target.value = select.getAttribute("data-convert-decimal") === "true" ? points.replace(".", ",") : points;
});
