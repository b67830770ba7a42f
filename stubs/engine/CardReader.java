package engine;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in for the SDK's native engine: sorts the lines read from a business card
 * into its fields by plain rules. E-mail and web addresses by their patterns; mobile, phone and
 * fax numbers by their labels, or as a phone when they carry no label; address, company and job
 * lines by their words; the name is the first other line that looks like one, and the company,
 * when no line names one, the next.
 */
final class CardReader {
    /** A field of the card: its type (a FieldType name), its text, its lines and its parts. */
    static final class Field {
        final String type;
        final String text;
        final List<Ocr.Line> lines;
        final List<Field> components = new ArrayList<>();

        Field(String type, String text, List<Ocr.Line> lines) {
            this.type = type;
            this.text = text;
            this.lines = lines;
        }

        Rect rect() {
            Rect rect = new Rect(lines.get(0).rect);
            for (Ocr.Line line : lines) rect.union(line.rect);
            return rect;
        }
    }

    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    private static final Pattern WEB = Pattern.compile("(?i)((https?://)?www\\.[\\w-]+(\\.[\\w-]+)+(/\\S*)?|https?://\\S+)");
    private static final Pattern NUMBER = Pattern.compile("\\+?[0-9][0-9 ().-]{5,}[0-9]");
    private static final Pattern MOBILE = Pattern.compile("(?i)^(mobile|mob|cell|hp|m|c|휴대폰|휴대전화|핸드폰|h\\.?p)\\b");
    private static final Pattern FAX = Pattern.compile("(?i)^(fax|f|팩스)\\b");
    private static final Pattern COMPANY = Pattern.compile("(?i)\\b(inc|corp|corporation|co|ltd|llc|gmbh|company|group|electronics|주식회사)\\b\\.?|\\(주\\)");
    private static final Pattern JOB = Pattern.compile("(?i)\\b(manager|director|engineer|president|ceo|cto|cfo|officer|head|lead|specialist|consultant|representative|sales|marketing|analyst|designer|developer|assistant|vp)\\b|팀장|부장|과장|차장|대리|사원|이사|대표|실장");
    private static final Pattern DEPARTMENT = Pattern.compile("(?i)\\b(department|dept|team|division)\\b|팀|부서|본부");
    private static final Pattern ADDRESS = Pattern.compile("(?i)\\b(street|st|road|rd|avenue|ave|blvd|boulevard|suite|floor|fl|way|lane|drive|dr|city|zip)\\b|[가-힣]+(로|길|동|구|시)\\b");
    private static final Pattern LATIN_NAME = Pattern.compile("[A-Za-z][A-Za-z.'-]*( [A-Za-z][A-Za-z.'-]*){1,3}");
    private static final Pattern HANGUL_NAME = Pattern.compile("[가-힣]{2,4}");

    private CardReader() {
    }

    static List<Field> read(List<Ocr.Line> lines) {
        List<Field> fields = new ArrayList<>();
        List<Ocr.Line> others = new ArrayList<>();
        for (Ocr.Line line : lines) {
            String text = line.text().trim();
            Matcher email = EMAIL.matcher(text);
            Matcher web = WEB.matcher(text);
            Matcher number = NUMBER.matcher(text);
            if (email.find()) {
                fields.add(match("Email", line, email));
            } else if (web.find()) {
                fields.add(match("Web", line, web));
            } else if (number.find() && !ADDRESS.matcher(text).find()) {
                String label = text.substring(0, number.start()).replaceAll("[:.\\s]+$", "").trim();
                String type = MOBILE.matcher(label).find() ? "Mobile" : FAX.matcher(label).find() ? "Fax" : "Phone";
                fields.add(match(type, line, number));
            } else if (ADDRESS.matcher(text).find()) {
                Field address = new Field("Address", text, one(line));
                address.components.add(new Field("StreetAddress", text, one(line)));
                fields.add(address);
            } else if (COMPANY.matcher(text).find()) {
                fields.add(new Field("Company", text, one(line)));
            } else if (JOB.matcher(text).find() || DEPARTMENT.matcher(text).find()) {
                Field job = new Field("Job", text, one(line));
                job.components.add(new Field(DEPARTMENT.matcher(text).find() ? "JobDepartment" : "JobPosition", text, one(line)));
                fields.add(job);
            } else {
                others.add(line);
            }
        }
        for (Ocr.Line line : new ArrayList<>(others)) {
            String text = line.text().trim();
            if (LATIN_NAME.matcher(text).matches() || HANGUL_NAME.matcher(text.replace(" ", "")).matches()) {
                fields.add(0, name(text, line));
                others.remove(line);
                break;
            }
        }
        boolean hasCompany = false;
        for (Field field : fields) hasCompany |= field.type.equals("Company");
        for (Ocr.Line line : others) {
            fields.add(new Field(hasCompany ? "Text" : "Company", line.text().trim(), one(line)));
            hasCompany = true;
        }
        return fields;
    }

    /** A field of the words that the match covers, without the label before them. */
    private static Field match(String type, Ocr.Line line, Matcher match) {
        int from = -1, to = 0, position = 0;
        for (int i = 0; i < line.words.size(); i++) {
            int end = position + line.words.get(i).length();
            if (end > match.start() && position < match.end()) {
                if (from < 0) from = i;
                to = i + 1;
            }
            position = end + 1;
        }
        Ocr.Line part = part(line, Math.max(0, from), Math.max(to, 1));
        return new Field(type, part.text(), one(part));
    }

    private static List<Ocr.Line> one(Ocr.Line line) {
        return Collections.singletonList(line);
    }

    /** The full name with its parts, each on the part of the line it takes: a Korean name is the family name first. */
    private static Field name(String text, Ocr.Line line) {
        Field name = new Field("FullName", text, one(line));
        int words = line.words.size();
        if (HANGUL_NAME.matcher(text.replace(" ", "")).matches()) {
            Ocr.Line word = words == 1 ? line : part(line, 0, words);
            name.components.add(new Field("LastName", text.substring(0, 1), one(letters(word, 0, 1))));
            name.components.add(new Field("FirstName", text.replace(" ", "").substring(1), one(letters(word, 1, word.words.get(0).length()))));
        } else {
            name.components.add(new Field("FirstName", line.words.get(0), one(part(line, 0, 1))));
            if (words > 2) {
                Ocr.Line middle = part(line, 1, words - 1);
                name.components.add(new Field("MiddleName", middle.text(), one(middle)));
            }
            name.components.add(new Field("LastName", line.words.get(words - 1), one(part(line, words - 1, words))));
        }
        return name;
    }

    /** The words from..to of a line, as a line of their own. */
    static Ocr.Line part(Ocr.Line line, int from, int to) {
        Ocr.Line part = new Ocr.Line(line.block);
        for (int i = from; i < to; i++) {
            part.words.add(line.words.get(i));
            Rect box = i < line.boxes.size() ? line.boxes.get(i) : line.rect;
            part.boxes.add(new Rect(box));
            if (part.rect.isEmpty()) part.rect.set(box); else part.rect.union(box);
        }
        return part;
    }

    /** The letters from..to of a one-word line, their box cut in proportion. */
    private static Ocr.Line letters(Ocr.Line line, int from, int to) {
        String word = String.join("", line.words);
        Ocr.Line part = new Ocr.Line(line.block);
        part.words.add(word.substring(from, to));
        Rect box = line.rect;
        int n = Math.max(1, word.length());
        part.rect.set(box.left + box.width() * from / n, box.top, box.left + box.width() * to / n, box.bottom);
        part.boxes.add(new Rect(part.rect));
        return part;
    }

    /** The field's tag in the frame merger's results. */
    static String tag(String type) {
        return "BCR_" + (type.equals("FullName") ? "Name" : type);
    }
}
