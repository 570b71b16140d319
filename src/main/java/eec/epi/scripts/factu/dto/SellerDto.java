/*
 * Builds an XStream-serializable snapshot of a seller. create first copies matching properties
 * from the seller entity with ModelMapper, then fills or overrides the fields the mapper cannot
 * derive: the joined registration numbers, the legal form code, the address country code and
 * description, and the custom fields. Fields marked as attributes become XML attributes, while the
 * address, contact and custom fields become child elements.
 */
package eec.epi.scripts.factu.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.cyberix.model.RegistrationNumber;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.Country;
import org.cyberix.service.crm.impl.CustomFieldTemplateService;
import org.modelmapper.ModelMapper;

public class SellerDto {

    @XStreamAsAttribute
    protected String code;

    @XStreamAsAttribute
    protected String description;

    protected String uuid;

    protected AdresseDto address;

    /**
     * Serialized under the element name "contact" rather than the field name.
     */
    @XStreamAlias("contact")
    protected ContactDto ContactInformation;

    @XStreamAsAttribute
    protected String vatNo;

    @XStreamAsAttribute
    protected String legalType;
    
    @XStreamAsAttribute
    protected String legalForm;

    @XStreamAsAttribute
    protected String registrationNo;
    
    List<CustomFieldDto> customFields;
    
    
	/**
	 * Expects seller.getAddress() to be non-null. When the country is present, it also expects the
	 * mapped address to be non-null. Mapping must run first, because the later setters overwrite
	 * what ModelMapper copied.
	 */
	public static SellerDto create(ModelMapper modelMapper, Seller seller, CustomFieldTemplateService cfTemplateService) {
		SellerDto sellerDto = modelMapper.map(seller, SellerDto.class);
		// Always overwrites registrationNo, setting an empty string when the seller has no
		// registration numbers.
		sellerDto.setRegistrationNo(getRegisterNumberJoining(seller.getRegistrationNumbers()));
		// Without a legal entity type, legalForm keeps whatever ModelMapper copied.
		if(seller.getLegalEntityType() != null) sellerDto.setLegalForm(seller.getLegalEntityType().getCode());
		Country c = seller.getAddress().getCountry();
		if(c != null) {
			sellerDto.getAddress().setCountryCode(c.getCountryCode());
			// The country description is always localized with the fixed language code "FRA".
			sellerDto.getAddress().setCountryDescription(c.getLocalizedDescription("FRA"));//TODO see how to set language code
		}
		sellerDto.setCustomFields(CustomFieldDto.getCustomFieldsDtoList(seller, cfTemplateService));
		return sellerDto;
	}


	/**
	 * Joins the numbers in list order with commas, so ["A1", "B2"] gives "A1,B2", while a null or
	 * empty list gives "".
	 */
	private static String getRegisterNumberJoining(List<RegistrationNumber> registrationNumbers) {
		if(CollectionUtils.isNotEmpty(registrationNumbers)) {
			return registrationNumbers
					.stream()
					.map(RegistrationNumber::getRegistrationNo)
					.collect(Collectors.joining(","));
		}
		return "";
	}


	public String getCode() {
		return code;
	}


	public String getDescription() {
		return description;
	}


	public String getUuid() {
		return uuid;
	}


	public AdresseDto getAddress() {
		return address;
	}


	public ContactDto getContactInformation() {
		return ContactInformation;
	}


	public String getVatNo() {
		return vatNo;
	}


	public String getLegalType() {
		return legalType;
	}


	public String getLegalForm() {
		return legalForm;
	}


	public String getRegistrationNo() {
		return registrationNo;
	}


	public List<CustomFieldDto> getCustomFields() {
		return customFields;
	}


	public void setCode(String code) {
		this.code = code;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public void setUuid(String uuid) {
		this.uuid = uuid;
	}


	public void setAddress(AdresseDto address) {
		this.address = address;
	}


	public void setContactInformation(ContactDto contactInformation) {
		ContactInformation = contactInformation;
	}


	public void setVatNo(String vatNo) {
		this.vatNo = vatNo;
	}


	public void setLegalType(String legalType) {
		this.legalType = legalType;
	}


	public void setLegalForm(String legalForm) {
		this.legalForm = legalForm;
	}


	public void setRegistrationNo(String registrationNo) {
		this.registrationNo = registrationNo;
	}


	public void setCustomFields(List<CustomFieldDto> customFields) {
		this.customFields = customFields;
	}    
	
}
