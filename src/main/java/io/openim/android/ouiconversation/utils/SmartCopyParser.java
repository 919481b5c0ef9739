package io.openim.android.ouiconversation.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * On-device extractor of copyable text entities.
 */
public final class SmartCopyParser {

    public enum Type {
        NAME,
        USER_ID,
        ID_CARD,
        BANK_CARD,
        PHONE,
        EMAIL,
        ADDRESS,
        URL,
        LINE
    }

    public static final class Entity {
        private final Type type;
        private final String value;
        private final int start;
        private final int end;

        private Entity(Type type, String value, int start, int end) {
            this.type = type;
            this.value = value;
            this.start = start;
            this.end = end;
        }

        public Type getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }
    }

    private static final int CACHE_SIZE = 256;
    private static final String ID_CARD_CHECK_CODES = "10X98765432";

    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "(?i)(?<![A-Z0-9._%+-])[A-Z0-9._%+-]+@[A-Z0-9-]+(?:\\.[A-Z0-9-]+)+"
                    + "(?![A-Z0-9._%+-])");

    private static final Pattern URL_PATTERN = Pattern.compile(
            "(?i)(?<![a-z0-9_@/.-])(?:(?:[a-z][a-z0-9+.-]{0,32}://|mailto:|tel:|sms:|geo:|www\\.)"
                    + "[^\\s<>\\u3000，。；！？”’、]+"
                    + "|(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+(?:[a-z]{2,63}|xn--[a-z0-9-]{2,59})"
                    + "(?![a-z0-9@-]|\\.[a-z0-9-])(?::[0-9]{1,5})?(?:[/?#][^\\s<>\\u3000，。；！？”’、]*)?)");

    private static final Pattern DIRECT_USER_ID_PATTERN = Pattern.compile(
            "(?i)(?<![A-Za-z0-9_])aiyu_[A-Za-z0-9]{4,64}(?![A-Za-z0-9_])");

    private static final Pattern LABELED_USER_ID_PATTERN = Pattern.compile(
            "(?i)(?:用户\\s*ID|ID号|身份号|账号|帐号|(?<![A-Za-z])ID(?![A-Za-z]))\\s*[:：#]?\\s*"
                    + "([A-Za-z0-9][A-Za-z0-9_.-]{2,63})");

    private static final Pattern ID_CARD_PATTERN = Pattern.compile(
            "(?<![0-9A-Za-z])(?:\\d(?:[ \\u3000-]*\\d){16}[ \\u3000-]*[0-9Xx]"
                    + "|\\d(?:[ \\u3000-]*\\d){14})(?![0-9A-Za-z])");

    private static final Pattern PHONE_PATTERN = Pattern.compile(
            "(?<!\\d)(?:(?:\\+?86)[ \\u3000-]*)?1[3-9](?:[ \\u3000-]*\\d){9}"
                    + "(?![ \\u3000\\d-])");

    private static final Pattern BANK_CARD_PATTERN = Pattern.compile(
            "(?<!\\d)\\d(?:[ \\u3000-]*\\d){11,18}(?![ \\u3000\\d-])");

    private static final Pattern NAME_PATTERN = Pattern.compile(
            "(?:姓名|联系人|收件人|持卡人|开户名|名字)\\s*[:：]?\\s*"
                    + "([\\p{script=Han}·]{2,20}|[A-Za-z][A-Za-z.'-]*(?:\\s+[A-Za-z][A-Za-z.'-]*){0,3})");

    /**
     * Stops before explicitly labeled contact fields, so names and phone
     * numbers that follow on the same line stay out of the address.
     */
    private static final Pattern ADDRESS_PATTERN = Pattern.compile(
            "(?:收货地址|详细地址|联系地址|地址|住址|所在地)\\s*[:：]?\\s*([^\\r\\n]{4,120}?)"
                    + "(?=\\s*(?:(?:姓名|联系人|收件人|持卡人|开户名|手机号|电话|银行卡号|银行卡"
                    + "|身份证号|身份证|用户\\s*ID|ID号|账号|帐号|邮箱|电子邮箱|Email|网址|网站)\\s*[:：])|$)",
            Pattern.MULTILINE);

    /**
     * A standalone Chinese name: 2-6 Han characters, or two parts of 1-6 Han
     * characters joined by a middle dot.
     */
    private static final Pattern STANDALONE_CHINESE_NAME_PATTERN = Pattern.compile(
            "(?:[\\p{script=Han}]{2,6}|[\\p{script=Han}]{1,6}·[\\p{script=Han}]{1,6})");

    private static final int[] ID_CARD_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    private static final Map<String, List<Entity>> CACHE =
            new LinkedHashMap<String, List<Entity>>(CACHE_SIZE, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, List<Entity>> eldest) {
                    return size() > CACHE_SIZE;
                }
            };

    private SmartCopyParser() {
    }

    public static List<Entity> parse(String text) {
        // parseInline returns the cached unmodifiable list; removeDuplicates
        // copies its entries into a fresh list.
        return Collections.unmodifiableList(removeDuplicates(parseInline(text)));
    }

    /**
     * Parses text on the caller's thread. The returned list is cached and
     * unmodifiable, so it must never be mutated.
     */
    public static List<Entity> parseInline(String text) {
        if (text == null || text.trim().isEmpty()) {
            return Collections.emptyList();
        }
        synchronized (CACHE) {
            List<Entity> cached = CACHE.get(text);
            if (cached != null) {
                return cached;
            }
        }
        List<Entity> result = new ArrayList<>();
        addUrls(text, result);
        addEmails(text, result);
        addLabeled(text, LABELED_USER_ID_PATTERN, 1, Type.USER_ID, result);
        addDirectUserIds(text, result);
        addIdCards(text, result);
        addPhones(text, result);
        addBankCards(text, result);
        addLabeled(text, NAME_PATTERN, 1, Type.NAME, result);
        addLabeled(text, ADDRESS_PATTERN, 1, Type.ADDRESS, result);
        addStructuredLineFallbacks(text, result);
        result.sort(Comparator.comparingInt((Entity entity) -> entity.start)
                .thenComparingInt(entity -> entity.type.ordinal()));
        List<Entity> unmodifiable = Collections.unmodifiableList(result);
        synchronized (CACHE) {
            CACHE.put(text, unmodifiable);
        }
        return unmodifiable;
    }

    /**
     * Only enables this fallback after the message already contains a concrete
     * structured value and has at least two non-empty lines.
     */
    private static void addStructuredLineFallbacks(String text, List<Entity> entities) {
        if (!hasStructuredAnchor(entities) || countNonEmptyLines(text) < 2) {
            return;
        }
        int lineStart = 0;
        while (lineStart <= text.length()) {
            int newline = text.indexOf('\n', lineStart);
            int lineEnd = newline < 0 ? text.length() : newline;
            int start = lineStart;
            while (start < lineEnd && Character.isWhitespace(text.charAt(start))) start++;
            int end = lineEnd;
            while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
            if (start < end && !hasEntityOnLine(entities, start, end)) {
                String value = text.substring(start, end);
                // Lines that look like a standalone Chinese name become NAME entities.
                Type type = STANDALONE_CHINESE_NAME_PATTERN.matcher(value).matches()
                        ? Type.NAME
                        : Type.LINE;
                addIfAvailable(entities, new Entity(type, value, start, end));
            }
            if (newline < 0) break;
            lineStart = newline + 1;
        }
    }

    private static boolean hasStructuredAnchor(List<Entity> entities) {
        for (Entity entity : entities) {
            switch (entity.type) {
                case USER_ID:
                case ID_CARD:
                case BANK_CARD:
                case PHONE:
                case EMAIL:
                case ADDRESS:
                case URL:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    private static int countNonEmptyLines(String text) {
        int count = 0;
        int lineStart = 0;
        while (lineStart <= text.length()) {
            int newline = text.indexOf('\n', lineStart);
            int lineEnd = newline < 0 ? text.length() : newline;
            if (!text.substring(lineStart, lineEnd).trim().isEmpty()) {
                count++;
            }
            if (newline < 0) {
                break;
            }
            lineStart = newline + 1;
        }
        return count;
    }

    private static boolean hasEntityOnLine(List<Entity> entities, int start, int end) {
        for (Entity entity : entities) {
            if (entity.start < end && entity.end > start) return true;
        }
        return false;
    }

    private static void addUrls(String text, List<Entity> entities) {
        Matcher matcher = URL_PATTERN.matcher(text);
        while (matcher.find()) {
            String value = trimUrlPunctuation(matcher.group());
            if (!value.isEmpty()) {
                addIfAvailable(entities, new Entity(Type.URL, value, matcher.start(), matcher.start() + value.length()));
            }
        }
    }

    private static void addEmails(String text, List<Entity> entities) {
        Matcher matcher = EMAIL_PATTERN.matcher(text);
        while (matcher.find()) {
            addIfAvailable(entities, new Entity(Type.EMAIL, matcher.group(), matcher.start(), matcher.end()));
        }
    }

    private static void addDirectUserIds(String text, List<Entity> entities) {
        Matcher matcher = DIRECT_USER_ID_PATTERN.matcher(text);
        while (matcher.find()) {
            addIfAvailable(entities, new Entity(Type.USER_ID, matcher.group(), matcher.start(), matcher.end()));
        }
    }

    private static void addIdCards(String text, List<Entity> entities) {
        Matcher matcher = ID_CARD_PATTERN.matcher(text);
        while (matcher.find()) {
            String value = matcher.group().replaceAll("[ \\u3000-]", "").toUpperCase(Locale.ROOT);
            if (isValidIdCard(value)) {
                addIfAvailable(entities, new Entity(Type.ID_CARD, value, matcher.start(), matcher.end()));
            }
        }
    }

    private static void addPhones(String text, List<Entity> entities) {
        Matcher matcher = PHONE_PATTERN.matcher(text);
        while (matcher.find()) {
            String value = matcher.group().replaceAll("[ \\u3000-]", "");
            addIfAvailable(entities, new Entity(Type.PHONE, value, matcher.start(), matcher.end()));
        }
    }

    private static void addBankCards(String text, List<Entity> entities) {
        Matcher matcher = BANK_CARD_PATTERN.matcher(text);
        while (matcher.find()) {
            String value = matcher.group().replaceAll("[^0-9]", "");
            if (value.length() >= 12 && value.length() <= 19 && passesLuhn(value)) {
                addIfAvailable(entities, new Entity(Type.BANK_CARD, value, matcher.start(), matcher.end()));
            }
        }
    }

    private static void addLabeled(String text, Pattern pattern, int group, Type type, List<Entity> entities) {
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            String value = matcher.group(group).trim();
            if (!value.isEmpty()) {
                addIfAvailable(entities, new Entity(type, value, matcher.start(group), matcher.end(group)));
            }
        }
    }

    private static void addIfAvailable(List<Entity> entities, Entity candidate) {
        for (Entity existing : entities) {
            if (candidate.start < existing.end && candidate.end > existing.start) {
                return;
            }
        }
        entities.add(candidate);
    }

    private static List<Entity> removeDuplicates(List<Entity> source) {
        List<Entity> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Entity entity : source) {
            String key = entity.type.name() + '\u0000' + entity.value;
            if (seen.add(key)) {
                result.add(entity);
            }
        }
        return result;
    }

    private static String trimUrlPunctuation(String raw) {
        String pairsOpen = "([{";
        String pairsClose = ")]}";
        int[] balance = new int[3];
        for (int i = 0; i < raw.length(); i++) {
            int open = pairsOpen.indexOf(raw.charAt(i));
            int close = pairsClose.indexOf(raw.charAt(i));
            if (open >= 0) balance[open]++;
            if (close >= 0) balance[close]--;
        }
        int end = raw.length();
        while (end > 0) {
            char ending = raw.charAt(end - 1);
            int close = pairsClose.indexOf(ending);
            if (close >= 0 && balance[close] < 0) {
                balance[close]++;
                end--;
            } else if ((".,，。;；!！？）】".indexOf(ending) >= 0)) {
                end--;
            } else {
                break;
            }
        }
        return raw.substring(0, end);
    }

    static boolean passesLuhn(String value) {
        int sum = 0;
        boolean doubleDigit = false;
        for (int i = value.length() - 1; i >= 0; i--) {
            int digit = value.charAt(i) - '0';
            if (digit < 0 || digit > 9) {
                return false;
            }
            if (doubleDigit) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubleDigit = !doubleDigit;
        }
        return sum % 10 == 0;
    }

    private static boolean isValidIdCard(String value) {
        if (value.length() == 15) {
            return value.matches("\\d{15}");
        }
        if (value.length() != 18 || !value.substring(0, 17).matches("\\d{17}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < ID_CARD_WEIGHTS.length; i++) {
            sum += (value.charAt(i) - '0') * ID_CARD_WEIGHTS[i];
        }
        return value.charAt(17) == ID_CARD_CHECK_CODES.charAt(sum % 11);
    }
}
