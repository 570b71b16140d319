/*
 * Describes an accounting article as four XML attributes: its code, a label in the invoice's
 * trading language, an optional allowance code and the description of its accounting code.
 */
package eec.epi.scripts.factu.dto;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import org.cyberix.model.article.AccountingArticle;

public class ArticleDto {
    @XStreamAsAttribute
    private String code;
    @XStreamAsAttribute
    private String label;
    @XStreamAsAttribute
    private String allowanceCode;
    @XStreamAsAttribute
    private String accountingDescription;

    public ArticleDto(AccountingArticle accountingArticle, String tradingLanguage) {
        this.code = accountingArticle.getCode();
        // Uses the translation for the trading language when one exists, else the article's
        // default description.
        this.label = accountingArticle.getDescriptionI18nNotNull().get(tradingLanguage) == null? accountingArticle.getDescription() : accountingArticle.getDescriptionI18n().get(tradingLanguage);
        // Any exception, including a missing allowance code, is swallowed, and allowanceCode then
        // stays null.
        try{this.allowanceCode = accountingArticle.getAllowanceCode().getCode();} catch (Exception ignored){}
        // Not guarded, unlike the line above: an article without an accounting code throws here.
        this.accountingDescription =accountingArticle.getAccountingCode().getDescription();
    }


    public String getCode() { return code; }
    public String getLabel() { return label; }
    public String getAllowanceCode() { return allowanceCode; }
    public String getAccountingDescription() { return accountingDescription; }
    public void setCode(String code) { this.code = code; }
    public void setLabel(String label) { this.label = label; }
    public void setAllowanceCode(String allowanceCode) { this.allowanceCode = allowanceCode; }
    public void setAccountingDescription(String accountingDescription){this.accountingDescription = accountingDescription;}
}
