/*
 * Holds the app's sections as rows of key, title, subtitle and path in three groups, and looks a
 * row up by key or gives a title for a page path.
 */
package ru.jalraro.app;

final class Sections {
    static final String[][] MAIN = {{"news","Новости","Томск, область, Россия и мир","/news"},{"events","Афиша","Кино, театры и события","/events"},{"jobs","Работа","Вакансии всей области","/jobs"},{"deals","Акции","Скидки магазинов","/deals"},{"directory","Организации","Адреса и контакты","/directory"},{"transport","Транспорт","Автобусы на карте","/transport"},{"media","ТВ и радио","Прямой эфир",""},{"problems","Проблемы","Сообщения на карте","/problems"}};
    static final String[][] MORE = {{"home","Главная","Лента портала","/"},{"weather","Погода","Прогноз для региона","/weather"},{"horoscope","Гороскоп","Прогноз для вашего знака","/horoscope"},{"calendar","Календарь","Праздники и события","/calendar"}};
    static final String[][] TOOLS = {{"calculator","Калькулятор","Расчёты без интернета",""},{"timer","Таймер","Обратный отсчёт",""},{"alarm","Будильник","Разовые и повторные сигналы",""},{"xonix","Xonix","Захватывайте территорию",""}};

    static String[] find(String key) {
        // Searches MAIN, then MORE, then TOOLS and returns the first row whose key matches, or
        // null when no group has it.
        for (String[][] group : new String[][][]{MAIN, MORE, TOOLS}) for (String[] section : group) if (section[0].equals(key)) return section;
        return null;
    }

    static String titleForPath(String path) {
        for (String[][] group : new String[][][]{MAIN, MORE}) for (String[] section : group) {
            // A path matches a row when it equals the row's path or lies under it: "/news/5" gives
            // "Новости", but "/newsletter" matches nothing. Rows with an empty path are skipped,
            // and "/" matches only exactly, so the home row never takes over other paths.
            if (!section[3].isEmpty() && (path.equals(section[3]) || !section[3].equals("/") && path.startsWith(section[3] + "/"))) return section[1];
        }
        return "NEWS70";
    }
}
